/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.platform.service.controller;

import java.util.Properties;

/**
 * Base of a hosted service. The platform's service host is not rebuilt: these are the lifecycle
 * calls that the host makes.
 */
public abstract class AbstractService {

    public void start(Properties props) throws Exception {
        initService(props);
    }

    public void stop() throws Exception {
        waitForServiceToClear();
        closeService();
    }

    public void kill() {
        killService();
    }

    protected abstract void initService(Properties props) throws Exception;

    protected abstract void waitForServiceToClear() throws Exception;

    protected abstract void closeService() throws Exception;

    protected abstract void killService();
}
