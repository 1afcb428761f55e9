package com.brabelia.metamodels.db.model.pool;

import com.brabelia.metamodels.db.model.exception.ResourceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Opens connections to the database that the properties name, and lends returned ones again. A
 * connection comes back to auto-commit when it is returned, which commits what it left open.
 * The user name of a request does not choose the database user: the properties do.
 */
public class ConnectionPoolImpl implements ConnectionPool {

    public static final String URL = "shredder.jdbc.url"; //$NON-NLS-1$
    public static final String USER = "shredder.jdbc.user"; //$NON-NLS-1$
    public static final String PASSWORD = "shredder.jdbc.password"; //$NON-NLS-1$

    private final String url;
    private final String user;
    private final String password;
    private final LinkedList idle = new LinkedList();

    public ConnectionPoolImpl(Properties props) {
        this.url = props.getProperty(URL);
        this.user = props.getProperty(USER);
        this.password = props.getProperty(PASSWORD);
    }

    public Connection getConnection(String userName) throws ResourceException {
        synchronized (idle) {
            if (!idle.isEmpty()) {
                return (Connection) idle.removeFirst();
            }
        }
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            throw new ResourceException(e);
        }
    }

    public void returnConnection(Connection connection) {
        try {
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            // a broken connection is not lent again
            return;
        }
        synchronized (idle) {
            idle.add(connection);
        }
    }
}
