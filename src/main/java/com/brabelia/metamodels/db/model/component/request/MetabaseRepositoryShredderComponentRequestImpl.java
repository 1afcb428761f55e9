/*
 * Every getter of the client's request passes through to the wrapped request, while the
 * transaction ID, client request ID, connection, listeners and status belong to the wrapper. The
 * counters and the commandEnded flag change under this object's lock. Both statementProcessed and
 * commandEnded then check in fireIfDone whether the request is finished, and whichever of them
 * comes last fires the event to the listeners.
 */
package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.processing.status.StateChangeEvent;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Wraps the client's request. Statements are counted from the worker threads, so the counts and
 * the statuses are guarded by this object; the StateChangeEvent is fired once.
 */
public class MetabaseRepositoryShredderComponentRequestImpl implements MetabaseRepositoryShredderComponentRequest {

    private IndexingServiceModelActionRequest request;
    private String clientRequestID;
    /**
     * Stays -1 until setTransactionID is called.
     */
    private long transactionID = -1;
    private ClientConnection clientConnection;
    private List listeners = new ArrayList();
    /**
     * Has code 0 until fireIfDone replaces it with one that carries the final code.
     */
    private MultiStatus status = new MultiStatus(DBModelPlugin.PLUGIN_ID, 0, "", null); //$NON-NLS-1$
    private int added;
    private int processed;
    private boolean commandEnded;
    private boolean fired;

    public MetabaseRepositoryShredderComponentRequestImpl(IndexingServiceModelActionRequest request) {
        this.request = request;
    }

    public Object getModelID() {
        return request.getModelID();
    }

    public String getModelName() {
        return request.getModelName();
    }

    public BufferedInputStreamWrapper getModelStream() {
        return request.getModelStream();
    }

    public String getModelURI() {
        return request.getModelURI();
    }

    public String getUserName() {
        return request.getUserName();
    }

    public String getModelVersion() {
        return request.getModelVersion();
    }

    public String getCommandTypeString() {
        return request.getCommandTypeString();
    }

    public int getCommandType() {
        return request.getCommandType();
    }

    public String getModelRepositoryPath() {
        return request.getModelRepositoryPath();
    }

    public Object getClientRequestID() {
        return clientRequestID;
    }

    public void setClientRequestID(String clientRequestID) {
        this.clientRequestID = clientRequestID;
    }

    public long getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(long transactionID) {
        this.transactionID = transactionID;
    }

    public ClientConnection getClientConnection() {
        return clientConnection;
    }

    public void setClientConnection(ClientConnection connection) {
        this.clientConnection = connection;
    }

    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    public synchronized void addErrorStatus(String message, Throwable exception) {
        status.add(new Status(IStatus.ERROR, DBModelPlugin.PLUGIN_ID, message, exception));
    }

    public synchronized void addWarningStatus(String message, Throwable exception) {
        status.add(new Status(IStatus.WARNING, DBModelPlugin.PLUGIN_ID, message, exception));
    }

    public synchronized IStatus getStatus() {
        return status;
    }

    /**
     * The count changes under the lock, but the listeners are called after the lock is released.
     */
    public void statementAdded() {
        synchronized (this) {
            added++;
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).statementAdded(this);
        }
    }

    public void statementProcessed() {
        synchronized (this) {
            processed++;
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).statementProcessed(this);
        }
        // When the command has already ended, the last statement to be processed fires the event
        // here.
        fireIfDone();
    }

    public void commandEnded() {
        synchronized (this) {
            commandEnded = true;
        }
        // When no statement was added, or all of them were already processed, this call fires the
        // event.
        fireIfDone();
    }

    /**
     * Fires code 4 when no error or warning was added, else code 5, once the command has ended
     * and every statement added is processed.
     */
    private void fireIfDone() {
        StateChangeEvent event;
        synchronized (this) {
            // Example: added 3, processed 2 and ended means it returns; the third
            // statementProcessed makes processed 3, not below added, so it fires. fired makes
            // every later call return.
            if (fired || !commandEnded || processed < added) {
                return;
            }
            fired = true;
            // isOK is true only when no child is worse than OK, so a single warning already gives
            // COMPLETED_WITH_ERRORS.
            int code = status.isOK() ? StateChangeEvent.COMPLETED : StateChangeEvent.COMPLETED_WITH_ERRORS;
            // A MultiStatus takes its code at construction, so a new one carries the same children
            // under the final code; its severity is that of its worst child.
            status = new MultiStatus(DBModelPlugin.PLUGIN_ID, code, status.getChildren(), "", null); //$NON-NLS-1$
            // The event is built under the lock and sent after it, so listener code does not run
            // while holding this object's monitor.
            event = new StateChangeEvent(status.getSeverity(), code);
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).requestProcessingEvent(event, this);
        }
    }
}
