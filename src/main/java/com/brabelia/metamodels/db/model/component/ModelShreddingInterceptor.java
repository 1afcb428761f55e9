package com.brabelia.metamodels.db.model.component;

import com.brabelia.common.queue.WorkerPool;
import com.brabelia.core.interceptor.Interceptor;

/**
 * The first interceptor of the component's stack: queues each command on the models worker pool,
 * whose workers execute it.
 */
public class ModelShreddingInterceptor implements Interceptor {

    private WorkerPool modelsWorkerPool;

    public ModelShreddingInterceptor(MetabaseRepositoryShredderConfigSource config, WorkerPool modelsWorkerPool, WorkerPool statementWorkerPool) {
        this.modelsWorkerPool = modelsWorkerPool;
    }

    public void invoke(Object command) {
        modelsWorkerPool.addWork(command);
    }
}
