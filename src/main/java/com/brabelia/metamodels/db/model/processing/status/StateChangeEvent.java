package com.brabelia.metamodels.db.model.processing.status;

import com.brabelia.metamodels.db.model.DBModelPlugin;

import org.eclipse.core.runtime.Status;

/**
 * A change of state of a request, told to its StatusListeners.
 */
public class StateChangeEvent extends Status {

    /** Processing ended with no error or warning. */
    public static final int COMPLETED = 4;
    /** Processing ended, and errors or warnings were added. */
    public static final int COMPLETED_WITH_ERRORS = 5;

    public StateChangeEvent(int severity, int code) {
        super(severity, DBModelPlugin.PLUGIN_ID, code, "", null); //$NON-NLS-1$
    }
}
