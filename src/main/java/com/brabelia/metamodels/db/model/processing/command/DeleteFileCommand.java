/*
 * Deletes every database row that belongs to the model named in a request. execute looks up the
 * transaction IDs for the request's model ID, matching either the two halves of a UUID or a
 * logical ID plus version, then clears each transaction in a fixed order: the detail tables listed
 * for it, DD_INDEX, DD_MDL_MTAMDL, DD_RELATIONSHIPS and last DD_MDL. Every step borrows its own
 * connection from the pool under the request's user name, returns it afterwards and commits on its
 * own, so deletes already done stay committed when a later step fails. closeStatement and
 * getConnection give all steps the same logging and exception handling.
 */
package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.core.jdbc.JDBCTranslator;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class DeleteFileCommand implements Command {

    /**
     * Supplies the user name, model ID and model version read in execute; the pool hands out
     * connections and config gives the metaclass batch size.
     */
    private MetabaseRepositoryShredderComponentRequest message;
    private ConnectionPool pool;
    private MetabaseRepositoryShredderConfigSource config;

    /**
     * All three arguments are required. Pool is checked first, then message, then config, so when
     * several are null the pool's message is the one thrown.
     */
    public DeleteFileCommand(ConnectionPool pool, MetabaseRepositoryShredderConfigSource config, MetabaseRepositoryShredderComponentRequest message) {
        super();

        // Check for null parameters
        if(pool == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("DeleteFileCommand.The_connection_pool_passed_into_the_Constructor_of_the_DeleteFileCommand_was_null.__Unable_to_instantiate_command._1")); //$NON-NLS-1$
        }
        if(message == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("DeleteFileCommand.The_ResponseMessage_passed_into_the_Constructor_of_the_DeleteFileCommand_was_null.__Unable_to_instantiate_command._2")); //$NON-NLS-1$
        }  
        if(config == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("DeleteFileCommand.The_configuration_source_instance_used_to_instantiate_a_DeleteFileCommand_was_null.__Cannot_instantiate._1")); //$NON-NLS-1$
        }
        
        // Set internal fields
        this.config = config;
        this.pool = pool;
        this.message = message; 
    }
    
    
    /**
     * ReplaceCommand reports this request as its own.
     */
    public MetabaseRepositoryShredderComponentRequest getMessage() {
        return message;
    }

    /** 
     * @see com.brabelia.metamodels.db.model.processing.command.Command#execute()
     */
    public void execute() throws ProcessingException {
        // The same user name is passed to every pool.getConnection call made for this command.
        String username = this.message.getUserName();
        Object modelID = this.message.getModelID();
        String modelVersion = this.message.getModelVersion();
        // A null model ID is logged and rejected with a ProcessingException before any connection
        // is borrowed.
        if(modelID != null) {
            // Get the list of transaction IDs for all models under the GUID numbers
            List txnIDs = getTxnIDsForModelID(modelID, modelVersion, username);
            Iterator iter = txnIDs.iterator();
            // For each txn ID, delete each row from the table with that txnID
            while(iter.hasNext()) {
                // Each element is a Long, because getTxnIDsForModelID boxes every TXN_ID it reads.
                Long txnID = (Long)iter.next();
                deleteAllForTxnID(txnID.longValue(), username);
            }
        } else {
            String[] params = {};
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.The_Model_ID_object_retreived_from_the_MetabaseRequest_for_the_DeleteFileCommand_was_null.__Cannot_process_this_command._1", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, message);
            throw new ProcessingException(message);
        }
    }

    /**
     * Deletes all rows from the database for the specified transaction ID
     * @param txnID  The Transaction ID to delete
     */
    private void deleteAllForTxnID(long txnID, String username) throws ProcessingException {

        // remove the data for this file, index - Must be done before models table!!
        deleteAllFromMetaclassTables(username, txnID);
        deleteAllFromIndexTable(username, txnID);
        deleteAllFromMetamodelsToMdlIntersect(username, txnID);

        // remove the relationships for this file
        deleteAllFromRelationshipsTable(username, txnID);

        // finally delete the entry from the models table
        deleteAllFromRelationshipsTable(username, txnID);
        deleteAllFromModelsTable(username, txnID);
    }

    /**
     * The SQL for the first lookup runs before any rows are removed. Statements run in groups of
     * config.getStatementBatchingSize(), with one pooled connection per group. For example, 5
     * tables with a batch size of 2 take three connections, covering statements 1–2, 3–4 and 5.
     */
    private void deleteAllFromMetaclassTables(String username, long txnID) throws ProcessingException {
        List tablesToBeDeletedFrom = getTablesToBeDeletedFrom(txnID, username);
        List deleteStatements = createDeleteStatements(tablesToBeDeletedFrom, txnID);

        Iterator iter = deleteStatements.iterator();
        while(iter.hasNext()) {
            // The connection is returned to the pool at the end of each group, not after each
            // statement.
            Connection connection = getConnection(username);

            for(int i = 0; i < config.getStatementBatchingSize(); i++) {
                // The last group may be shorter than the batch size when the statements run out.
                if(! iter.hasNext()) {
                    break;
                }
                String sql = (String)iter.next();
                
                Statement statement = null;
                try {
                    // Autocommit is switched off so that the commit below closes each statement's
                    // own transaction.
                    connection.setAutoCommit(false);
                    statement = connection.createStatement();
                    statement.execute(sql);
                    connection.commit();
                } catch(SQLException e) {
                    String[] params = { sql };
                    String message = DBModelPlugin.Util.getString("DeleteFileCommand.There_was_an_error_executing_the_statement____{0}___for_a_DeleteFileCommand._4", params); //$NON-NLS-1$
                    DBModelPlugin.Util.log(IStatus.ERROR, e, message);
                } finally {
                    // Runs whether the statement succeeded or failed, so each Statement is closed
                    // before the next one is created on the same connection.
                    closeStatement(statement);
                }
            }
            pool.returnConnection(connection);
        }
    }
    
    /**
     * Binds txnID as a parameter instead of concatenating it. Unlike the metaclass deletes, an SQL
     * error here is rethrown and stops deleteAllForTxnID.
     */
    private void deleteAllFromIndexTable(String username,  long txnID) throws ProcessingException {
        Connection connection = getConnection(username);
        PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement("DELETE  FROM DD_INDEX WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1,  txnID);
            statement.execute();
            // Commits only this delete. Earlier steps have already committed.
            connection.commit();
        } catch(SQLException e) {
            String[] params = {  "" + txnID};//$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_index_table_for_the_transaction_id__{0}._1", params);  //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);            
        } finally {
            closeStatement(statement);
            // The finally block returns the connection on both success and failure.
            pool.returnConnection(connection);
        }
    }
    
    /**
     * Same pattern as the index delete, applied to DD_MDL_MTAMDL rows for the transaction.
     */
    private void deleteAllFromMetamodelsToMdlIntersect(String username,  long txnID) throws ProcessingException {
        Connection connection = getConnection(username);
        PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement("DELETE  FROM DD_MDL_MTAMDL WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1,  txnID);
            statement.execute();
            connection.commit();
        } catch(SQLException e) {
            String[] params = {  "" + txnID};//$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_metamodels_to_models_intersect_table_for_the_transaction_id__{0}._2", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);            
        } finally {
            closeStatement(statement);
            pool.returnConnection(connection);
        }
    }
    
    /**
     * Same pattern as the index delete, applied to DD_RELATIONSHIPS rows for the transaction.
     */
    private void deleteAllFromRelationshipsTable(String username,  long txnID) throws ProcessingException {
        Connection connection = getConnection(username);
        PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement("DELETE  FROM DD_RELATIONSHIPS WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1,  txnID);
            statement.execute();
            connection.commit();
        } catch(SQLException e) {
            String[] params = {  "" + txnID};//$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_relationships_table_for_the_transaction_id__{0}._3", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);            
        } finally {
            closeStatement(statement);
            pool.returnConnection(connection);
        }
    }
    
    /**
     * Same pattern as the index delete, applied to DD_MDL. It runs last in deleteAllForTxnID.
     */
    private void deleteAllFromModelsTable(String username, long txnID) throws ProcessingException {
        Connection connection = getConnection(username);
        PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement("DELETE  FROM DD_MDL WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1,  txnID);
            statement.execute();
            connection.commit();
        } catch(SQLException e) {
            String[] params = {  "" + txnID};//$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_delete_the_rows_from_the_models_table_for_the_transaction_id__{0}._4", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            throw new ProcessingException(e, message);            
        } finally {
            closeStatement(statement);
            pool.returnConnection(connection);
        }
    }

    /** 
     * Returns a list of delete statements for all of the given tables
     * @param tablesToBeDeletedFrom The list of table names
     * @return List The delete statements
     */
    private List createDeleteStatements(List tablesToBeDeletedFrom, long txnID) {

        // Table names cannot be bound as JDBC parameters, so each name is concatenated into the
        // SQL text. For table T and txnID 42 the result is "DELETE FROM T WHERE T.TXN_ID = 42". An
        // empty input list gives an empty result.
        List deleteStatements = new ArrayList();

        // For each table name, create a DELETE statement and add it to the list of delete statements
        Iterator iter = tablesToBeDeletedFrom.iterator();
        while(iter.hasNext()) {
            String tableName = (String)iter.next();
            String statement = new StringBuffer()
            .append("DELETE FROM ") //$NON-NLS-1$
            .append(tableName)
            .append(" ") //$NON-NLS-1$
            .append("WHERE") //$NON-NLS-1$
            .append(" ") //$NON-NLS-1$
            .append(tableName)
            .append(".")  //$NON-NLS-1$ 
            .append("TXN_ID") //$NON-NLS-1$
            .append(" = ") //$NON-NLS-1$
            .append(txnID)
            .toString();
            
            // The output keeps the input order, so tables are deleted in the order the lookup
            // query returned them.
            deleteStatements.add(statement);
        }
        return deleteStatements;
    }

    /** Reads from the index table the names of the tables that hold rows
     *  for the given transaction ID.
     * @return List The table names
     */
    private List getTablesToBeDeletedFrom(long txnID, String username) throws ProcessingException {
        // Runs JDBCTranslator.SelectFromIndexForTxnID with txnID as its only parameter. That is
        // why deleteAllForTxnID calls this before the DD_INDEX rows for the transaction are
        // deleted.
        Connection connection = getConnection(username);
        PreparedStatement statement = null;
        List tablesList = new ArrayList();
        
        try {
            statement = connection.prepareStatement(JDBCTranslator.SelectFromIndexForTxnID.SQL);
            statement.setLong(1,  txnID);
            statement.execute();
            
            ResultSet set = statement.getResultSet();
            
            while(set.next()) {
                // Each result row contributes its DETAIL_TBLE_NME value unchanged. If a name
                // appears in several rows, it is added several times.
                String tableName = set.getString("DETAIL_TBLE_NME"); //$NON-NLS-1$
                tablesList.add(tableName);
            }
            
        } catch(SQLException e) {
            String[] params = {  ""+txnID};//$NON-NLS-1$
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_get_the_table_names_for_the_transaction__{0}_from_the_index_table._3", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, message);
            // An SQL error here is rethrown, so none of the metaclass tables are touched for this
            // transaction.
            throw new ProcessingException(e, message);
        } finally {
            closeStatement(statement);
            pool.returnConnection(connection);
        }
        
        return tablesList;
    }

    /**
     * Collects every TXN_ID from the model-table rows that match the model ID, so one model can
     * yield several transactions. Callers pass a non-null modelID; execute checks this first.
     */
    private List getTxnIDsForModelID(Object modelID, String modelVersion, String username) throws ProcessingException {

        List ids = new ArrayList();

        Connection connection = getConnection(username);
        PreparedStatement statement = null;
        
        try {
            if(modelID instanceof UUID) {
                UUID uuid = (UUID)modelID;
                // The UUID is split into two longs, bound as parameters 1 and 2 of the UUID
                // lookup.
                long uuid1 = UUID.getPart1(uuid);
                long uuid2 = UUID.getPart2(uuid);
    
                statement = connection.prepareStatement(JDBCTranslator.SelectFromMdlTableForModelUUID.SQL);
                statement.setLong(1,uuid1);
                statement.setLong(2, uuid2);
                statement.execute();
                
                ResultSet set = statement.getResultSet();
    
                while(set.next()) {
                    long txnID = set.getLong("TXN_ID"); //$NON-NLS-1$
                    ids.add(new Long(txnID));
                }
            } else {
                // Any other ID type is matched by its toString() value as the logical ID, bound
                // together with modelVersion as parameter 2.
                String lgclID = modelID.toString();
    
                statement = connection.prepareStatement(JDBCTranslator.SelectFromMdlTableForModelLgclID.SQL);
                statement.setString(1,lgclID);
                statement.setString(2, modelVersion);
                statement.execute();
                
                ResultSet set = statement.getResultSet();
            
                while(set.next()) {
                    long txnID = set.getLong("TXN_ID"); //$NON-NLS-1$
                    ids.add(new Long(txnID));
                } 
            }
        } catch(SQLException e1) {
            String[] params = {modelID.toString()};
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Failed_trying_to_get_the_transaction_id_for_the_modelID_{0}._Unable_to_process_the_DeleteFileCommand._5", params);  //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e1, message);
            // Wraps the SQL error with a message that names the model ID. execute then stops
            // before deleting anything.
            throw new ProcessingException(e1, message);
        } finally {
            closeStatement(statement);
            pool.returnConnection(connection);
        }
        return ids;
    }

    /**
     * Converts the pool's ResourceException into a ProcessingException, so a missing connection
     * stops the command the same way an SQL error does.
     */
    private Connection getConnection(String username) throws ProcessingException {
        try {
            return pool.getConnection(username);
        } catch(ResourceException e1) {
            String[] params = {};
            String message = DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_get_a_Connection_to_execute_a_DeleteFileCommand.__Cannot_execute_command._2", params);  //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e1, message);
            throw new ProcessingException(e1, message);
        }
    }
    
    /**
     * Accepts null because a statement may never have been created when an exception occurs. A
     * close failure is logged as a warning and swallowed, so the caller's finally block still
     * returns the connection.
     */
    private void closeStatement(Statement statement) {
       if(statement != null) {
           try {
            statement.close();
        } catch(SQLException e2) {
            String[] params = {  };
            DBModelPlugin.Util.log(IStatus.WARNING, e2, DBModelPlugin.Util.getString("DeleteFileCommand.Unable_to_close_the_JDBC_statement_in_the_DeleteFileCommand._6", params)); //$NON-NLS-1$    
        } 
       } 
    }
}
