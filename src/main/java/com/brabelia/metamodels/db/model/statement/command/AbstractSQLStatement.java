/*
 * Base for SQL commands that belong to a shredder request. Constructing one counts it on the
 * request through statementAdded. execute borrows a pooled connection under the request's user
 * name, runs the subclass's executeStatement, and then calls statementProcessed and returns the
 * connection. An SQLException from the subclass is recorded as a warning status on the request
 * instead of being thrown, so the caller carries on to its next statement.
 */
package com.brabelia.metamodels.db.model.statement.command;

import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.core.runtime.IStatus;

public abstract class AbstractSQLStatement implements SQLStatement {

    private MetabaseRepositoryShredderComponentRequest message;
    protected String statement;

    public AbstractSQLStatement(final MetabaseRepositoryShredderComponentRequest message,final String statement){
        super();
        // A null request is rejected here, so the message field is never null once construction
        // succeeds.
        if (message == null ){
           throw new IllegalArgumentException( DBModelPlugin.Util.getString("AbstractSQLStatement.Unable_to_create_instance_of_AbstractSQLStatement._MetabaseRepositoryShredderComponentRequest_parameter_instance_was_null._1")); //$NON-NLS-1$
        }
        this.message = message;
        this.statement = statement;
        if (message != null){
            message.statementAdded();
        }
        else{
            DBModelPlugin.Util.log(IStatus.WARNING,DBModelPlugin.Util.getString("AbstractSQLStatement.Unable_to_increment_the_number_of_SQL_statements_added_for_the_message_in_AbstractSQLStatement._The_message_was_null._1") ); //$NON-NLS-1$
        }
    }

    /**
     * This method abstracts the "actual" execution of the SQL
     * statement using the java.sql.Connection object provided.
     * @param connection The connection to the database.
     */
    protected abstract void executeStatement(final Connection connection) throws SQLException;
    
    /** 
     * @see com.brabelia.metamodels.db.model.statement.command.SQLStatement#execute(com.brabelia.metamodels.db.model.pool.ConnectionPool)
     */
    public void execute(final ConnectionPool pool) throws ResourceException {
        // getConnection is outside the try, so if it throws, neither statementProcessed nor
        // returnConnection runs.
        Connection connection = pool.getConnection(message.getUserName());
        
        try{
            executeStatement(connection);
        }
        catch (SQLException e){
            // The failing SQL text is put into the warning so the statement can be identified from
            // the request's status.
            String[] params = new String[]{statement};
            message.addWarningStatus(DBModelPlugin.Util.getString("AbstractSQLStatement.Unable_to_execute_the_statement__{0}_1",params), e ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        finally {
            // Runs even on runtime exceptions, so the request's processed count and the pool both
            // stay balanced. statementProcessed is called before the connection is returned.
            message.statementProcessed();
            pool.returnConnection(connection);
        }
    }

    protected String getStatement() {
        return statement;
    }

    protected MetabaseRepositoryShredderComponentRequest getMessage() {
        return message;
    }
}
