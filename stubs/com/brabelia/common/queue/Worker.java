/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.queue;

/**
 * Processes the pieces of work that its WorkerPool queues, one at a time.
 */
public interface Worker {

    void process(Object work);
}
