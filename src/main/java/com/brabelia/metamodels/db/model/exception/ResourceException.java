package com.brabelia.metamodels.db.model.exception;

/**
 * A resource, such as a database connection, could not be had.
 */
public class ResourceException extends Exception {

    public ResourceException(Throwable cause) {
        super(cause);
    }
}
