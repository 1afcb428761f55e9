package com.brabelia.metamodels.db.model.statement;

import com.brabelia.common.queue.WorkerPool;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.statement.command.BatchSQLStatement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Where a command sends the rows of one request. Rows with the same SQL are gathered in one
 * BatchSQLStatement, which goes to the statement pool once it holds the batching size; flush sends
 * what is left. Used by the one thread that runs the command.
 */
public class StatementTarget {

    private WorkerPool statementWorkerPool;
    private int batchingSize;
    private MetabaseRepositoryShredderComponentRequest request;
    private Map batches = new HashMap();

    public StatementTarget(WorkerPool statementWorkerPool, int batchingSize, MetabaseRepositoryShredderComponentRequest request) {
        this.statementWorkerPool = statementWorkerPool;
        this.batchingSize = batchingSize;
        this.request = request;
    }

    public void addStatement(String sql, int[] sqlTypes, List data) {
        BatchSQLStatement batch = (BatchSQLStatement) batches.get(sql);
        if (batch == null) {
            batch = new BatchSQLStatement(request, sql, sqlTypes);
            batches.put(sql, batch);
        }
        batch.addStatement(data);
        if (batch.getCurrentSize() >= batchingSize) {
            batches.remove(sql);
            statementWorkerPool.addWork(batch);
        }
    }

    public void flush() {
        Iterator iter = batches.values().iterator();
        while (iter.hasNext()) {
            statementWorkerPool.addWork(iter.next());
        }
        batches.clear();
    }
}
