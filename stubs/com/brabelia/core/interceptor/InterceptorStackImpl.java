/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.interceptor;

public class InterceptorStackImpl implements InterceptorStack {

    private Interceptor first;

    public InterceptorStackImpl(Interceptor first) {
        this.first = first;
    }

    public Interceptor getFirstInterceptor() {
        return first;
    }
}
