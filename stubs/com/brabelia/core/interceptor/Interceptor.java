/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.interceptor;

/**
 * One link of an InterceptorStack: handles the object that it is invoked with.
 */
public interface Interceptor {

    void invoke(Object target) throws Exception;
}
