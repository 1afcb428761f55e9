/*
 * getTransactionID borrows a connection from the pool, inserts one log row and reads the key the
 * database generates as the ID. The connection goes back to the pool whatever the outcome.
 */
package com.brabelia.metamodels.db.model.processing.helper;

import com.brabelia.metamodels.db.model.exception.IDException;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Each transaction ID is the ID of a new DD_TXN_LOG row that records the user, the command type
 * and the time the transaction began.
 */
public class DBIDHelper implements IDHelper {

    private static final String INSERT = "INSERT INTO DD_TXN_LOG (USER_NME, TXN_TYPE, BEGIN_TXN) VALUES (?, ?, ?)"; //$NON-NLS-1$

    private ConnectionPool pool;

    public DBIDHelper(ConnectionPool pool) {
        this.pool = pool;
    }

    public long getTransactionID(String userName, String commandType, long time) throws IDException {
        Connection connection;
        try {
            // A pool failure becomes an IDException before any statement exists, so the finally
            // below is not reached.
            connection = pool.getConnection(userName);
        } catch (ResourceException e) {
            throw new IDException(e);
        }
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, userName);
            statement.setString(2, commandType);
            // The time in milliseconds is written as Timestamp's text form, yyyy-mm-dd
            // hh:mm:ss.fffffffff.
            statement.setString(3, new Timestamp(time).toString());
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // If the insert produced no key, getLong fails with SQLException, which becomes an
            // IDException.
            keys.next();
            return keys.getLong(1);
        } catch (SQLException e) {
            throw new IDException(e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    // the ID is had or the error already thrown
                }
            }
            // Runs after the statement is closed, on success and on failure.
            pool.returnConnection(connection);
        }
    }
}
