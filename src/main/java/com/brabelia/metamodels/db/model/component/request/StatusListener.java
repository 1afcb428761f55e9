package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.Message;

import org.eclipse.core.runtime.Status;

/**
 * Told of the progress of a request: each statement added and processed, and its state changes.
 */
public interface StatusListener {

    void requestProcessingEvent(Status status, Message message);

    void statementAdded(Message message);

    void statementProcessed(Message message);
}
