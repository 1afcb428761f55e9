package com.brabelia.metamodels.db.model;

import com.brabelia.core.util.PluginUtil;

/**
 * The model plug-in: its ID, and its messages and log.
 */
public class DBModelPlugin {

    public static final String PLUGIN_ID = "com.brabelia.metamodels.db.model"; //$NON-NLS-1$

    public static final PluginUtil Util = new PluginUtil(PLUGIN_ID, PLUGIN_ID + ".i18n"); //$NON-NLS-1$
}
