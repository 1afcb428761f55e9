/*
 * Starts a metabase shredder component from a set of properties and forwards client traffic to it.
 * initService builds a connection pool and a config source from the same properties, creates the
 * shredder from them, then initializes and starts it. This must happen before send,
 * setMessageReceiver, clientShutdown, closeService or killService, because each of them uses the
 * shredder field. setMessageReceiver wraps each client's receiver in a ClientConnectionImpl and
 * stores it in a map keyed by client identifier. Both send methods look that connection up and
 * pass it to the shredder with the message, and clientShutdown drops the mapping and reports the
 * connection as removed.
 */
package com.brabelia.metamodels.db.model.service;

import com.brabelia.common.application.exception.ApplicationLifecycleException;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.exception.ApplicationException;
import com.brabelia.common.comm.platform.server.ClientConnectionImpl;
import com.brabelia.core.util.ArgCheck;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderComponent;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.PropertyConfigSourceImpl;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.pool.ConnectionPoolImpl;
import com.brabelia.metamodels.db.platform.api.DBPlatformPlugin;
import com.brabelia.metamodels.db.platform.api.IndexingServiceInterface;
import com.brabelia.platform.resource.MessageReceiver;
import com.brabelia.platform.service.controller.AbstractService;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;

public class IndexingService extends AbstractService implements IndexingServiceInterface {

    private MetabaseRepositoryShredderComponent shredder;
    /** Map of client session to a ClientConnectionImpl */
    private Map sessionToClientConnection = Collections.synchronizedMap(new HashMap());

    
    public IndexingService() {
    }
    
    /**
     * Runs the same setup the service controller would run, so a caller can build and start the
     * shredder directly from properties.
     */
    public void initForTest( Properties props ) throws Exception {
        initService(props);
    }
    
    /** 
     * @see com.brabelia.platform.service.controller.AbstractService#initService(java.util.Properties)
     */
    protected void initService(Properties props) throws Exception {
        ArgCheck.isNotNull(props);
        // The pool and the config source both read the same props. initialize is called before
        // start on the component they configure.
        ConnectionPool pool = new ConnectionPoolImpl(props);
        MetabaseRepositoryShredderConfigSource config = new PropertyConfigSourceImpl(props);
        shredder = new MetabaseRepositoryShredderComponent(config,pool);
        shredder.initialize(props);
        shredder.start();
    }

    protected void closeService() throws Exception {
        // Unlike killService, this lets any exception from stop propagate to the caller.
        shredder.stop();
    }

    protected void waitForServiceToClear() throws Exception {
        // do nothing
    }
    
    /** 
     * @see com.brabelia.platform.service.controller.AbstractService#killService()
     */
    protected void killService() {
        // killService declares no exceptions, so a failure to stop is logged as an error and not
        // rethrown.
        try {
            shredder.stop();
        } catch(ApplicationLifecycleException e){
            String[] params = new String[0];
            DBPlatformPlugin.Util.log(IStatus.ERROR,e,DBPlatformPlugin.Util.getString("ModelShredderService.Failed_while_stopping_the_ModelShredderService._1",params) ); //$NON-NLS-1$
        }
    }

    /**
     * @see com.brabelia.metamodels.db.platform.api.IndexingServiceInterface#send(com.brabelia.common.comm.api.Message, java.lang.String, java.lang.Object)
     */
    public void send(Message message, String messageKey, Object clientIdentifier) throws RemoteException {
        // An identifier with no registered receiver yields null, and that null is handed to the
        // shredder unchanged.
        ClientConnection clientConn = (ClientConnection) sessionToClientConnection.get(clientIdentifier);
        shredder.receive(clientConn, message, messageKey);
    }

    public Message send(Message message, Object clientIdentifier) throws ApplicationException, RemoteException {
        ClientConnection clientConn = (ClientConnection) sessionToClientConnection.get(clientIdentifier);
        return shredder.receive(clientConn,message);
    }

    public void setMessageReceiver(MessageReceiver receiver, Properties props, Object clientIdentifier) throws RemoteException {
        ClientConnection clientConn = new ClientConnectionImpl(receiver,props);
        // put returns the connection previously stored for this identifier, or null on first
        // registration. The old connection is therefore reported removed before the new one is
        // added, so re-registering replaces rather than duplicates.
        shredder.connectionRemoved((ClientConnection) sessionToClientConnection.put(clientIdentifier,clientConn));
        shredder.connectionAdded(clientConn);
    }
    
    /** 
     * @see com.brabelia.metamodels.db.platform.api.IndexingServiceInterface#clientShutdown(java.lang.Object)
     */
    public void clientShutdown(Object clientIdentifier) throws RemoteException {
        // The lookup happens before the remove so the removed connection can still be reported. An
        // unknown identifier passes null to connectionRemoved.
        ClientConnection clientConn = (ClientConnection) sessionToClientConnection.get(clientIdentifier);
        sessionToClientConnection.remove(clientIdentifier);
        shredder.connectionRemoved(clientConn);
    }
    
}
