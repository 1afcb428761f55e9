package com.brabelia.metamodels.db.model.component;

import com.brabelia.common.application.basic.BasicApplication;
import com.brabelia.common.application.exception.ApplicationInitializationException;
import com.brabelia.common.application.exception.ApplicationLifecycleException;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.exception.CommunicationException;
import com.brabelia.common.queue.WorkerPool;
import com.brabelia.core.interceptor.Interceptor;
import com.brabelia.core.interceptor.InterceptorStack;
import com.brabelia.core.interceptor.InterceptorStackImpl;
import com.brabelia.core.util.DateUtil;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequestImpl;
import com.brabelia.metamodels.db.model.component.request.RequestFailedMessageImpl;
import com.brabelia.metamodels.db.model.component.request.StatusListener;
import com.brabelia.metamodels.db.model.exception.IDException;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.processing.ModelProcessorFactory;
import com.brabelia.metamodels.db.model.processing.command.Command;
import com.brabelia.metamodels.db.model.processing.command.CommandFactory;
import com.brabelia.metamodels.db.model.processing.helper.DBIDHelper;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.status.StateChangeEvent;
import com.brabelia.metamodels.db.model.statement.StatementProcessorFactory;
import com.brabelia.metamodels.db.model.statement.StatementTargetFactoryImpl;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Receives model action requests asynchronously, assigns each one a database transaction ID, and
 * passes it through the interceptor stack. When processing ends it records the outcome in
 * DD_TXN_LOG.
 */
public class MetabaseRepositoryShredderComponent extends BasicApplication implements StatusListener{

	/**
	 * The values written to TXN_STATE when a request finishes.
	 */
	public static final int TRANS_SUCCESS_CODE = 1;
	public static final int TRANS_ERROR_CODE = 2;
	
	private  Collection clientConnections = new HashSet();
	private MetabaseRepositoryShredderConfigSource configSource;
	private ConnectionPool jdbcConnectionPool;
	private InterceptorStack interceptors;
	private WorkerPool modelsWorkerPool;
	private WorkerPool statementWorkerPool;
	private IDHelper idHelper;
	private StatementTargetFactoryImpl targetFactory;
	private boolean initialized;
	private CommandFactory commandFactory;
	

    /**
     * Constructs the <code>MetabaseRepositoryShredderComponent</code> that will use the supplied configuration 
     * information and use the supplied factory for obtaining JDBC connections to perform work.
     * @param configSource - Implementation used to retrieve the configuration information.
     * @param jdbcConnectionPool - Connection factory used to obtain a database connection to perform database
     *                            operations such as updates and inserts.
     */
	public MetabaseRepositoryShredderComponent( MetabaseRepositoryShredderConfigSource configSource, ConnectionPool jdbcConnectionPool){
		
        //check for undefined ref to configSource
        if ( configSource == null ) {
            // Both arguments are required. The pool supplies connections for ID lookup, statements
            // and the transaction log.
            throw new IllegalArgumentException( DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_configuration_source_for_the_MetabaseRepositoryShredderComponent_was_null._1")); //$NON-NLS-1$
        }
        
        //check for undefined ref to jdbcConnectionPool
        if ( jdbcConnectionPool == null ) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_connection_pool_for_the_MetabaseRepositoryShredderComponent_was_null_2")); //$NON-NLS-1$
        }
        
		
		this.configSource = configSource;
		this.jdbcConnectionPool = jdbcConnectionPool;
		
		
		
	}//end MetabaseRepositoryShredderComponent()
	
	public void start() throws ApplicationLifecycleException {
		
		return;
	}
	
	public void stop() throws ApplicationLifecycleException {

	    // The pools exist only after initialize, so stop must not be called before it.
	    modelsWorkerPool.shutdown();
	    statementWorkerPool.shutdown();
	    
	}

	public void connectionAdded(ClientConnection connection) {
		
		//add the connection to the collection so it can be refrenced latter.
		clientConnections.add(connection);
	}

	public void connectionRemoved(ClientConnection connection) {

		//check for connection as a member of the Collection
		if ( clientConnections.contains( connection ) ) {
			//remove the connection from the collection
			clientConnections.remove( connection );
		}
	}

	public Message receive(ClientConnection connection, Message message) {
		
		//Not Supported. Log an error
		String[] params = {};
		// Only the asynchronous form is handled. This one logs an error and always returns null.
		DBModelPlugin.Util.log( IStatus.ERROR, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_synchronous___receive()___method_is_not_supported_by_the_MetabaseRepositoryShredderComponent_Application.__The_request_could_not_be_processed._1", params)); //$NON-NLS-1$
		return null;
	}

	public void receive(ClientConnection connection, Message message, String messageKey) {

        //check for initialization before performing receive
        if ( ! initialized ) {
            // Requests arriving before initialize completes are rejected with an exception, not
            // queued.
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_process_a_request_using_this_component.__It_was_not_initialize()ed_prior_to_a_call_to_the_receive_method._1")); //$NON-NLS-1$
        }
        
		//log if the connection is null
		if (connection == null) {
			
		    DBModelPlugin.Util.log ( IStatus.WARNING, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_client_connection_passed_to_the_asynchronous_receive_method__1")); //$NON-NLS-1$
		    
		} else {
			
		    //validate the message.
    		Object[] params = { messageKey };
    		// With a connection but no message, an error reply is sent under messageKey and
    		// nothing is processed. With neither, the instanceof test below fails and the call
    		// does nothing.
    		if (message==null){
    			try {
    				connection.send(createErrorMessage(message, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_MetabaseRepositoryShredderComponent_was_unable_2", params), null) , messageKey ); //$NON-NLS-1$
    			} catch (CommunicationException e) {
    				//Log msg indicating system was unable to send that..
    				DBModelPlugin.Util.log(IStatus.ERROR, e, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_indicating_that_3", params)); //$NON-NLS-1$
    			}
    			return;
    		}
		}
			
		//Process the request
		if (message instanceof IndexingServiceModelActionRequest) {

			IndexingServiceModelActionRequest requestMsg = (IndexingServiceModelActionRequest) message;

			//make the message a MetabaseRepositoryShredderComponentRequest.
			MetabaseRepositoryShredderComponentRequest trans = new MetabaseRepositoryShredderComponentRequestImpl(requestMsg);
			//add the message key.
			trans.setClientRequestID(messageKey);
			
			//Retrieve the transaction ID from the database.
			long txnID = -1; //invalid txnID.

			try {
				
			    // The transaction ID is obtained before the command is created. If it fails, the
			    // request is sent back carrying the error status and processing stops.
			    txnID = idHelper.getTransactionID(requestMsg.getUserName(),
								requestMsg.getCommandTypeString(),
								System.currentTimeMillis());

			} catch (IDException e) {
			    
				//log the error and return an error message.
				String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_get_a_proper_RequestID_from_the_database._3"); //$NON-NLS-1$
				DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
				//add th error to the response message
				trans.addErrorStatus(errorMessage, e);
				//send the response message to the client if the connection is valid
				if (connection!=null) {
					try {
						connection.send(trans, messageKey);
					} catch (CommunicationException e1) {
						//swallow it and log that it was unable to send the error message. 
						DBModelPlugin.Util.log(IStatus.ERROR, e1, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_4")); //$NON-NLS-1$
					}
				}
				//since there is no transaction id we can exit at this point.
				return;
			} //end try/catch

			//set the transaction id field of the transaction
			trans.setTransactionID(txnID);
			//set the connection
			trans.setClientConnection(connection);
			//add the component as an observer
			trans.addStatusListener(this);
			
			//create a command from the factory.
			Command command = commandFactory.createCommand(trans);
			
			//invoke the interceptor stack
			try{
					getInterceptorStack().getFirstInterceptor().invoke(command);
			}catch (Throwable t) {
				//log the message and return an error message.
				DBModelPlugin.Util.log(IStatus.ERROR, t, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_invoke_the_interceptor_stack_using_the_submitted_message._4")); //$NON-NLS-1$
				//send the error message to the client
				if (connection!=null) {
					try {
						connection.send(createErrorMessage(message, "Failed while processing the message with key: {0}", t), messageKey); //$NON-NLS-1$
					} catch (CommunicationException e1) {
						//swallow it and log that it was unable to send the error message.
						DBModelPlugin.Util.log(IStatus.ERROR, e1, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_4")); //$NON-NLS-1$
					}
				}
			}//end try
		}//end if

	}//end receive()

	/**
	 * The order matters. The worker pools must exist before the interceptor stack is built,
	 * because ModelShreddingInterceptor is given the pool references when it is created. The
	 * target factory made in createWorkerPools is also passed to the CommandFactory. The
	 * initialized flag is set last, so receive rejects requests until everything is in place.
	 */
	public void initialize(Properties props) throws ApplicationInitializationException {

		//Create the work units
		createWorkerPools();
		//create the interceptor stack
		getInterceptorStack();
		//call the super-classes initialization method
		super.initialize(props);
		//do all the initilization here components
		initializeComponentResources();
		
		//mark as initialized so messages can be processed.
		initialized = true;
		
	}
	
	public InterceptorStack getInterceptorStack(){
		// The stack is built lazily. If this runs before createWorkerPools, the interceptor gets
		// null pools. A stack set through setInterceptorStack beforehand is kept, and the default
		// is never built.
		if (interceptors==null){
			//instantiate the first interceptor..
			Interceptor firstInterceptor = new ModelShreddingInterceptor(this.configSource, modelsWorkerPool, statementWorkerPool);
			//instantiate the interceptor stack.
			interceptors = new InterceptorStackImpl(firstInterceptor);
		}
		return interceptors;
	} 
	
	public void setInterceptorStack(InterceptorStack interceptors){
		this.interceptors = interceptors;
	}
	
    protected void createWorkerPools(){
		//statement worker thread pool
		statementWorkerPool = new WorkerPool("SQLStatementWorkerPool", new StatementProcessorFactory(this.jdbcConnectionPool), configSource.getStatementWorkerPoolMaxSize(),configSource.getStatementWorkerPoolKeepAlive() ); //$NON-NLS-1$
		
		//get the batch size from the config.
		int batchingSize = configSource.getStatementBatchingSize();
		
		//create the target factory
		targetFactory = new StatementTargetFactoryImpl ( statementWorkerPool, batchingSize, jdbcConnectionPool);
		//model worker thread pool.
		modelsWorkerPool = new WorkerPool("ModelProcessorWorkerPool", new ModelProcessorFactory(), configSource.getModelWorkerPoolMaxSize(), configSource.getModelWorkerPoolKeepAlive() );//$NON-NLS-1$
	}
	
	protected void initializeComponentResources() throws ApplicationInitializationException{
		  //Create the helper objects used in processing a request.
		  //create the ID helper
		  this.idHelper = new DBIDHelper(this.jdbcConnectionPool);
		  
		  //create the command factory.
		  commandFactory = new CommandFactory(this.jdbcConnectionPool, configSource, this.idHelper, targetFactory);
	}
	
	/**
	 * Callback from a request's status listener. It throws IllegalArgumentException if the status
	 * is null, or if the message is null or not a MetabaseRepositoryShredderComponentRequest.
	 */
	public void requestProcessingEvent(final Status status, Message message) {
		
		//check that the status is not null
		if ( status == null ) {
			throw new IllegalArgumentException( DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_status_instance_passed_to_the_requestProcessingEvent_1")); //$NON-NLS-1$
		}

		//check that the message is not null
		if ( message == null ) {
			throw new IllegalArgumentException(DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_message_passed_to_the_requestProcessingEvent_method_was_null._2")); //$NON-NLS-1$
		}
		
		//check that the message is the correct type
		if ( ! (message instanceof MetabaseRepositoryShredderComponentRequest) ) {
			throw new IllegalArgumentException(DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_process_the_status_message_1", message.getClass())); //$NON-NLS-1$
		}
		
		MetabaseRepositoryShredderComponentRequest response = (MetabaseRepositoryShredderComponentRequest) message;
		
		//check the state.
		if (status instanceof  StateChangeEvent){
			
			// Only COMPLETED and COMPLETED_WITH_ERRORS send the response and update the
			// transaction row. Other codes, and statuses that are not StateChangeEvents, are
			// ignored.
			if (status.getCode() == StateChangeEvent.COMPLETED
			    || status.getCode() == StateChangeEvent.COMPLETED_WITH_ERRORS){
			    
				//return the results using the client conn
				if ( response.getClientConnection() != null ) {
					try {
						// The reply is keyed by the client request ID that receive set from
						// messageKey, so the client can match it to its request.
						response.getClientConnection().send(message, response.getClientRequestID().toString());
					} catch (CommunicationException e) {
						//log the error
						String[] params = { response.getModelName() };
		        		// A delivery failure is logged at INFO level, and the transaction status
		        		// is still updated below.
		        		DBModelPlugin.Util.log( IStatus.INFO, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_deliver_the_asynchronous_completion_response_for_shredded_file__{0}_2", params)); //$NON-NLS-1$
					} 	
				} else {
					//log the error
					String[] params = { response.getModelName() };
	        		DBModelPlugin.Util.log( IStatus.INFO, 
	        		        new StringBuffer().append(DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_deliver_the_asynchronous_completion_response_for_shredded_file__{0}_3", params))
	        		        .append(response.getModelName()).toString());  //$NON-NLS-1$
				}//end if
					
	
				//update the trans state to completed succesfully; COMPLETED_WITH_ERRORS is written below
				try {
					if (status.getCode() == StateChangeEvent.COMPLETED){
						updateTransCompletionStatus(response, TRANS_SUCCESS_CODE);
					}
				} catch (Exception e) {
					String[] params = { "" + response.getTransactionID() };  //$NON-NLS-1$
					String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_update_the_transaction_status_of_Transaction_with_id__{0}._1", params);                    //$NON-NLS-1$
					//log the error and continue.
	        		DBModelPlugin.Util.log( IStatus.ERROR, e, errorMessage);
				}
				
			}//end if
			
			try {
				// COMPLETED was written above as TRANS_SUCCESS_CODE; COMPLETED_WITH_ERRORS is
				// written here, once, as TRANS_ERROR_CODE.
				if (status.getCode() == StateChangeEvent.COMPLETED){
					// nothing to do here at this point
				} else if (status.getCode() == StateChangeEvent.COMPLETED_WITH_ERRORS){
					//update the trans state to completed with errors
					updateTransCompletionStatus(response, TRANS_ERROR_CODE);
				}
			} catch (Exception e) {
				String[] params = { "" + response.getTransactionID() };  //$NON-NLS-1$
				String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_update_the_transaction_status_of_Transaction_with_id__{0}._1", params);                    //$NON-NLS-1$
				//log the error and continue.
        		DBModelPlugin.Util.log( IStatus.ERROR, e, errorMessage);
			}
		} //end transaction
			
	}
	
	protected Message createErrorMessage(Message request, String message, Throwable e) {
	    
		return new RequestFailedMessageImpl(request, message, e);
	    
	} //end createErrorMessage()
	
	/**
	 * Writes the end time and the final state to the DD_TXN_LOG row for this request's transaction
	 * ID. It uses a connection borrowed under the request's user name. An SQLException from the
	 * update is wrapped in a ProcessingException.
	 */
	protected void updateTransCompletionStatus(MetabaseRepositoryShredderComponentRequest message, int statusCode) throws ResourceException, ProcessingException{

		//get the end trans time
		String endTransTime = DateUtil.getCurrentDateAsString();
		//get the connection for this operation.
		Connection connection = jdbcConnectionPool.getConnection(message.getUserName());
		PreparedStatement statement = null;
		try{
			//update the trans comp time and the trans state
	        final String query = "UPDATE DD_TXN_LOG SET END_TXN = ?, TXN_STATE = ? WHERE ID = ?";  //$NON-NLS-1$
	        // The parameter indexes follow the placeholders in the query, not the order of the
	        // calls: 1 is END_TXN, 2 is TXN_STATE and 3 is ID.
	        statement = connection.prepareStatement(query);
	        statement.setLong(3, message.getTransactionID());
	        statement.setLong(2, statusCode);
	        statement.setString(1, endTransTime);
	        //execute the sql
	        statement.execute();
		} catch (SQLException e){
			throw new ProcessingException(e);
		} finally{
			if (statement!= null){
				try{
					statement.close();
				} catch (SQLException e1){
					//catch and log the statement exception
					String[] params = { };
					String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_close_the_statement_used_to_update_the_Transaction_state_in_the_database._2", params);  //$NON-NLS-1$
					DBModelPlugin.Util.log(IStatus.WARNING, e1, errorMessage);
				}
			}
			//commit the results for this connection
			if (connection!= null){
				try{
					// This runs in the finally block, so commit is attempted whether or not the
					// update succeeded. A commit failure is only logged as a warning.
					connection.commit();
				} catch(SQLException e1){
					//catch and log the comit exception
					String[] params = { };
					String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_commit_a_transaction_on_the_Connection_used_to_update_the_DD_TXN_LOG_table_1", params);  //$NON-NLS-1$
					DBModelPlugin.Util.log(IStatus.WARNING, e1, errorMessage);
				}
			}
			//return the connection
			jdbcConnectionPool.returnConnection(connection);
		}//end try/finally
	}//end updateTransCompletionStatus()

	public void statementAdded(Message message) {
		
		
	}

	/* (non-Javadoc)
	 * @see com.brabelia.metamodels.db.model.component.request.StatusListener#statementProcessed(com.brabelia.common.comm.api.Message)
	 */
	public void statementProcessed(Message message) {
	}
	
}
