/*
 * Runs a fixed SQL string with no parameters through a plain JDBC Statement. It relies on
 * AbstractSQLStatement.execute for the pooled connection, for counting the statement on the
 * request, and for turning an SQLException into a warning.
 */
package com.brabelia.metamodels.db.model.statement.command;

import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SingleSQLStatement extends AbstractSQLStatement {


    public SingleSQLStatement(final MetabaseRepositoryShredderComponentRequest message, final String statement)  {
        super(message, statement);
    }

    /**
     * @see com.brabelia.metamodels.db.model.statement.command.AbstractSQLStatement#executeStatement(java.sql.Connection)
     */
    protected void executeStatement(final Connection connection) throws SQLException {
        Statement sqlStatement = connection.createStatement();
        try {
            // The statement is closed in finally even if execute throws, and the exception itself
            // propagates to the base class's execute.
            sqlStatement.execute(statement);
        } finally {
            sqlStatement.close();
        }

    }
}
