/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.interceptor;

public interface InterceptorStack {

    Interceptor getFirstInterceptor();
}
