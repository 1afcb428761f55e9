/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.queue;

/**
 * Makes the workers of a WorkerPool, one for each of its threads.
 */
public interface WorkerFactory {

    Worker createWorker();
}
