/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.application.exception;

public class ApplicationInitializationException extends Exception {
}
