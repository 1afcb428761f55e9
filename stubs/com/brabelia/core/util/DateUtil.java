/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.util;

import java.sql.Timestamp;

public class DateUtil {

    /**
     * The current time as text, for example 2026-12-17 23:18:22.5
     */
    public static String getCurrentDateAsString() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }
}
