package com.brabelia.metamodels.db.model.pool;

import com.brabelia.metamodels.db.model.exception.ResourceException;

import java.sql.Connection;

/**
 * Lends JDBC connections; each one borrowed is handed back with returnConnection.
 */
public interface ConnectionPool {

    Connection getConnection(String userName) throws ResourceException;

    void returnConnection(Connection connection);
}
