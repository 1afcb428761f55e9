/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each piece of work that is added through a worker made by the factory, on at most maxSize
 * threads; a thread idle for keepAlive milliseconds ends. After shutdown, queued work still runs
 * and addWork throws RejectedExecutionException.
 */
public class WorkerPool {

    private final ThreadPoolExecutor executor;
    private final ThreadLocal workers;

    public WorkerPool(final String name, final WorkerFactory factory, int maxSize, long keepAlive) {
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(maxSize, maxSize, keepAlive, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + count.incrementAndGet()); //$NON-NLS-1$
            }
        });
        executor.allowCoreThreadTimeOut(true);
        workers = new ThreadLocal() {
            protected Object initialValue() {
                return factory.createWorker();
            }
        };
    }

    public void addWork(final Object work) {
        executor.execute(new Runnable() {
            public void run() {
                ((Worker) workers.get()).process(work);
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
