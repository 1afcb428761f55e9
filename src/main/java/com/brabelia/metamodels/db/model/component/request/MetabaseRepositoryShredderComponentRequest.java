package com.brabelia.metamodels.db.model.component.request;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import org.eclipse.core.runtime.IStatus;

/**
 * A client's request while the component processes it, and the reply that goes back to the
 * client. It counts the statements added and processed for it; once its command has ended and all
 * of them are processed, it tells its listeners with a StateChangeEvent.
 */
public interface MetabaseRepositoryShredderComponentRequest extends IndexingServiceModelActionRequest {

    Object getClientRequestID();

    void setClientRequestID(String clientRequestID);

    long getTransactionID();

    void setTransactionID(long transactionID);

    ClientConnection getClientConnection();

    void setClientConnection(ClientConnection connection);

    void addStatusListener(StatusListener listener);

    void addErrorStatus(String message, Throwable exception);

    void addWarningStatus(String message, Throwable exception);

    void statementAdded();

    void statementProcessed();

    /** Called once the request's command has ended, whether or not it failed. */
    void commandEnded();

    /**
     * What the client reads: the errors and warnings added, as children; its code is that of the
     * StateChangeEvent once processing has ended, 0 before.
     */
    IStatus getStatus();
}
