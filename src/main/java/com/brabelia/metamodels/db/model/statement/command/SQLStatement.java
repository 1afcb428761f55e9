package com.brabelia.metamodels.db.model.statement.command;

import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

/**
 * SQL work for a request, run by a worker of the statement pool on a connection of the pool.
 */
public interface SQLStatement {

    void execute(ConnectionPool pool) throws ResourceException;
}
