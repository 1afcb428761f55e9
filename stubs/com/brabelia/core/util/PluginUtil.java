/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A plug-in's messages, from its i18n bundle, and its log. Severities are those of IStatus:
 * 4 error, 2 warning, anything else info.
 */
public class PluginUtil {

    private final String bundleName;
    private final Logger logger;

    public PluginUtil(String pluginID, String bundleName) {
        this.bundleName = bundleName;
        this.logger = Logger.getLogger(pluginID);
    }

    public String getString(String key) {
        try {
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public String getString(String key, Object[] params) {
        return MessageFormat.format(getString(key), params);
    }

    public String getString(String key, Object param) {
        return getString(key, new Object[] {param});
    }

    public void log(int severity, String message) {
        log(severity, null, message);
    }

    public void log(int severity, Throwable t, String message) {
        Level level = severity == 4 ? Level.SEVERE : severity == 2 ? Level.WARNING : Level.INFO;
        logger.log(level, message, t);
    }
}
