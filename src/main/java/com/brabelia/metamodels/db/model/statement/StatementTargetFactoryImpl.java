/*
 * Gives each request its own StatementTarget, so rows of different requests never share a batch,
 * while all the targets send to one worker pool with one batching size.
 */
package com.brabelia.metamodels.db.model.statement;

import com.brabelia.common.queue.WorkerPool;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

/**
 * Makes one StatementTarget per request, all feeding the statement pool.
 */
public class StatementTargetFactoryImpl {

    private WorkerPool statementWorkerPool;
    private int batchingSize;

    public StatementTargetFactoryImpl(WorkerPool statementWorkerPool, int batchingSize, ConnectionPool pool) {
        this.statementWorkerPool = statementWorkerPool;
        this.batchingSize = batchingSize;
    }

    public StatementTarget createStatementTarget(MetabaseRepositoryShredderComponentRequest request) {
        // A new target on every call; nothing is cached between requests.
        return new StatementTarget(statementWorkerPool, batchingSize, request);
    }
}
