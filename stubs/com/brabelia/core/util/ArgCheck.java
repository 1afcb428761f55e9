/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.util;

public class ArgCheck {

    public static void isNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The argument must not be null"); //$NON-NLS-1$
        }
    }
}
