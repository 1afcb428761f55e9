/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.comm.exception;

public class ApplicationException extends Exception {

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
