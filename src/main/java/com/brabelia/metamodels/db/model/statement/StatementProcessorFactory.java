/*
 * Gives the statement worker pool its workers; each worker casts the queued work to SQLStatement
 * and runs it on the ConnectionPool that this factory was given, which all of its workers share.
 */
package com.brabelia.metamodels.db.model.statement;

import com.brabelia.common.queue.Worker;
import com.brabelia.common.queue.WorkerFactory;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.statement.command.SQLStatement;

import org.eclipse.core.runtime.IStatus;

/**
 * Makes the workers of the statement pool; each executes one SQLStatement on the pool's
 * connections.
 */
public class StatementProcessorFactory implements WorkerFactory {

    private ConnectionPool pool;

    public StatementProcessorFactory(ConnectionPool pool) {
        this.pool = pool;
    }

    public Worker createWorker() {
        return new Worker() {
            public void process(Object work) {
                try {
                    ((SQLStatement) work).execute(pool);
                } catch (ResourceException e) {
                    // A ResourceException is logged as an error and process returns, so the
                    // statement is not run again and the worker goes on with later work.
                    DBModelPlugin.Util.log(IStatus.ERROR, e, DBModelPlugin.Util.getString("StatementProcessorFactory.Unable_to_get_a_connection_to_execute_a_statement_1")); //$NON-NLS-1$
                }
            }
        };
    }
}
