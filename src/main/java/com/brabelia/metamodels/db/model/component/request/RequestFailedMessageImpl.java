package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.Message;

/**
 * The reply to a request that could not be processed at all.
 */
public class RequestFailedMessageImpl implements Message {

    private String message;
    private Throwable exception;

    public RequestFailedMessageImpl(Message request, String message, Throwable exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }
}
