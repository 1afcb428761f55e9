/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.application.basic;

import com.brabelia.common.application.exception.ApplicationInitializationException;

import java.util.Properties;

/**
 * Base of an application component: keeps the properties it was initialized with.
 */
public abstract class BasicApplication {

    protected Properties properties;

    public void initialize(Properties props) throws ApplicationInitializationException {
        this.properties = props;
    }
}
