package com.brabelia.metamodels.db.model.exception;

/**
 * No ID could be had from the database.
 */
public class IDException extends Exception {

    public IDException(Throwable cause) {
        super(cause);
    }
}
