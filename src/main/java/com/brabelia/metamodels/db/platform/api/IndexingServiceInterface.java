package com.brabelia.metamodels.db.platform.api;

import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.exception.ApplicationException;
import com.brabelia.platform.resource.MessageReceiver;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * What a client of the indexing service calls. A client registers a MessageReceiver under its
 * identifier, then sends requests; replies reach the receiver under the request's message key.
 */
public interface IndexingServiceInterface {

    void send(Message message, String messageKey, Object clientIdentifier) throws RemoteException;

    Message send(Message message, Object clientIdentifier) throws ApplicationException, RemoteException;

    void setMessageReceiver(MessageReceiver receiver, Properties props, Object clientIdentifier) throws RemoteException;

    void clientShutdown(Object clientIdentifier) throws RemoteException;
}
