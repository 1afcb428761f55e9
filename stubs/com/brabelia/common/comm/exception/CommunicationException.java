/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.comm.exception;

/**
 * A message could not be delivered over a client connection.
 */
public class CommunicationException extends ApplicationException {

    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
