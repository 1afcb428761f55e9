/*
 * Collects many parameter rows for one prepared SQL string and runs them as a single JDBC batch on
 * a pooled connection. Callers add one List per row with addStatement, can check how many rows are
 * queued with getCurrentSize, and then call execute. The whole batch counts as one statement on
 * the request: it is added in the constructor and marked processed in execute. Each row's values
 * bind by position against sqlTypes, and BLOB columns are sent as the bytes of the value's string
 * form. Failures are logged and recorded as warnings on the request rather than thrown, and once a
 * connection is obtained, a commit is attempted and the connection is returned to the pool.
 */
package com.brabelia.metamodels.db.model.statement.command;

import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class BatchSQLStatement implements SQLStatement {

    /**
     * Each element is one row given as a List of parameter values, and the list order is the order
     * in which rows enter the batch.
     */
    List paramData;
    /**
     * sqlTypes[k] holds the java.sql.Types code for parameter k+1. A row with more values than
     * this array has entries throws ArrayIndexOutOfBoundsException, which the Throwable catch
     * turns into a warning.
     */
    int[] sqlTypes;
    MetabaseRepositoryShredderComponentRequest message;
    String statement;
    
    public BatchSQLStatement(final MetabaseRepositoryShredderComponentRequest message, final String statement, final int[] paramSQLTypes ) {
        super();
        if (message == null ){
            throw new IllegalArgumentException( DBModelPlugin.Util.getString("BatchSQLStatement.Unable_to_create_an_instance_of_BatchSQLStatement.__The_MetabaseRepositoryShredderComponentRequest_parameter_instance_was_null._1")); //$NON-NLS-1$
         }
        this.message = message;
        this.statement = statement;
        this.sqlTypes = paramSQLTypes;
        this.paramData = new ArrayList();     
        if (message != null){
            message.statementAdded();
        }
        else{
            DBModelPlugin.Util.log(IStatus.WARNING,DBModelPlugin.Util.getString("AbstractSQLStatement.Unable_to_increment_the_number_of_SQL_statements_added_for_the_message_in_AbstractSQLStatement._The_message_was_null._1") ); //$NON-NLS-1$
        }
    }



    /** 
     * @see com.brabelia.metamodels.db.model.statement.command.SQLStatement#execute(com.brabelia.metamodels.db.model.pool.ConnectionPool)
     */
    public void execute(final ConnectionPool pool) throws ResourceException {
        String username = this.message.getUserName();
        Connection connection = pool.getConnection(username);
        PreparedStatement prepStatement = null; 
        try{
            prepStatement = connection.prepareStatement(statement);
            // Auto-commit is switched off so the batch runs in one transaction, which the finally
            // block commits.
            connection.setAutoCommit(false);
            Iterator iter = paramData.iterator();
            while(iter.hasNext()){
                List data = (List)iter.next();
                Iterator iterator = data.iterator();
                Object dataValue = null;
                // i is the 1-based JDBC parameter index. For example, with sqlTypes {VARCHAR,
                // BLOB} and the row ["x", 42], index 1 gets setObject("x") and index 2 gets the
                // two bytes of "42" as a binary stream.
                int i = 0;
                while (iterator.hasNext()){
                    dataValue = iterator.next();
                    i++;
                    if (dataValue == null){
                        // A null value still needs its column type, which is taken from the same
                        // sqlTypes slot.
                        prepStatement.setNull(i, sqlTypes[i - 1]);
                    }
                    else {
                        // Special handling for blobs
                        if (sqlTypes[i-1] == java.sql.Types.BLOB){
                            byte[] content = getByteArrayForValue(dataValue);
                            if (content!=null){
                                prepStatement.setBinaryStream(i, new ByteArrayInputStream(content), content.length);                                
                            }
                            else {
                                prepStatement.setNull(i, sqlTypes[i - 1]);
                            }
                        }
                        else{
                            prepStatement.setObject(i,dataValue);
                        }

                        
                    } 

                 }
                prepStatement.addBatch();
            }
            // executeBatch returns one status per row. Only EXECUTE_FAILED entries are counted;
            // update counts and SUCCESS_NO_INFO are treated as success.
            int[] status= prepStatement.executeBatch();
            int errors = 0;
            for (int j = 0; j < status.length; j ++){
                if (status[j] == java.sql.Statement.EXECUTE_FAILED){
                    errors++;
                }
            }
            if (errors != 0){
                // For example, 2 failed rows out of 10 queued gives the parameters "2" and "10"
                // for the message.
                String[] params = new String[]{Integer.toString(errors), Integer.toString(paramData.size())};
                String errorMessage = DBModelPlugin.Util.getString("BatchSQLStatement.{0}_statements_resulted_in_errors_out_of_{1}_total_statements_attempted_when_executing_a_batch_SQL_Statement._1",params);  //$NON-NLS-1$
                // A partial failure becomes a single warning with no exception attached, and the
                // rows that succeeded are still committed in finally.
                message.addWarningStatus(errorMessage, null);
            }
        }
        catch (SQLException e){    
            try {
                // Logs the SQL state, the vendor error code and the types array as extra
                // diagnostics. Any failure while building this message is swallowed so that the
                // main error below is still logged and recorded.
                Object[] params2 =  new Object[]{e.getSQLState(), new Integer(e.getErrorCode()), sqlTypes};
                String msg2 = DBModelPlugin.Util.getString("BatchSQLStatement.stateCodeDataTypes",params2); //$NON-NLS-1$
                DBModelPlugin.Util.log(IStatus.ERROR, msg2);
            } catch(Exception e2) {
                // do nothing
            }
            Object[] params = new Object[]{statement};
            String msg = DBModelPlugin.Util.getString("BatchSQLStatement.Error_while_executing_a_the_batch_SQL_Statement__{0}_1",params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR,e,msg ); 
            message.addWarningStatus(msg, e);
        }
        catch (Throwable t){
            // Covers runtime problems such as a bad parameter index or a row that is not a List,
            // and records them the same way as SQL errors.
            Object[] params = new Object[]{statement};
            String msg = DBModelPlugin.Util.getString("BatchSQLStatement.Error_while_executing_a_the_batch_SQL_Statement__{0}_1",params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR,t,msg ); 
            message.addWarningStatus(msg, t);            
        }
        finally {
            // This is called before the commit, so the request counts the batch as done even if
            // the commit then fails.
            message.statementProcessed();
            try {
                // The commit also runs after a failure, so whatever the driver had applied before
                // the error is committed.
                connection.commit();
            }
            catch (SQLException e){
                DBModelPlugin.Util.log(IStatus.ERROR,e,DBModelPlugin.Util.getString("BatchSQLStatement.Unable_to_manipulate_(close_or_setAutoCommit)_the_statement_used_in_the_execution_of_a_batch_of_SQL_statements_by_the_BatchSQLStatement_instance_3") );                 //$NON-NLS-1$
            } finally {
                if (prepStatement != null) {
                    try {
                        prepStatement.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                }
                // In the innermost finally, after the prepared statement is closed, so the
                // connection goes back to the pool even if commit or close fails.
                pool.returnConnection(connection);
            }
        }
    }

    public void addStatement(final List data){
        this.paramData.add(data);
    }

    public int getCurrentSize(){
        return paramData.size();
    }

    /**
     * Return the Bytecharacters in byte array format
     * @param value
     * @return byte[] - byte array equivalent of the input
     */
    private byte[] getByteArrayForValue(final Object value){
        byte[] bytes = null;
        if (value != null){
            // getBytes() with no argument uses the JVM's default charset, so the stored bytes
            // depend on that setting.
            bytes = value.toString().getBytes();
        }
        return bytes;
    }

}
