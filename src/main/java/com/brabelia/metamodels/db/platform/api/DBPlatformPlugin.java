package com.brabelia.metamodels.db.platform.api;

import com.brabelia.core.util.PluginUtil;

/**
 * The platform plug-in: its messages and log.
 */
public class DBPlatformPlugin {

    public static final String PLUGIN_ID = "com.brabelia.metamodels.db.platform.api"; //$NON-NLS-1$

    public static final PluginUtil Util = new PluginUtil(PLUGIN_ID, PLUGIN_ID + ".i18n"); //$NON-NLS-1$
}
