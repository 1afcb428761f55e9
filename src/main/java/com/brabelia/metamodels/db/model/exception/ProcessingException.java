/*
 * Thrown by a command's execute; the models pool worker logs it and adds its message as an error
 * status.
 */
package com.brabelia.metamodels.db.model.exception;

/**
 * A command could not process its request.
 */
public class ProcessingException extends Exception {

    public ProcessingException(Throwable cause) {
        super(cause);
    }

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Throwable cause, String message) {
        super(message, cause);
    }
}
