package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.Message;

/**
 * The reply to a request that could not be processed at all; the failure is logged where it
 * happens.
 */
public class RequestFailedMessageImpl implements Message {

    private String message;

    public RequestFailedMessageImpl(Message request, String message, Throwable exception) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
