/*
 * Runs one SQL string with a single row of positional parameters, using
 * AbstractSQLStatement.execute for the pooled connection and for turning an SQLException into a
 * warning on the request. executeStatement binds each value against the matching sqlTypes entry
 * and then executes once. Null values are bound with setNull, BLOB values as the bytes of their
 * string form, and all other values with setObject. getKey returns the SQL text, so two instances
 * with the same SQL have the same key.
 */
package com.brabelia.metamodels.db.model.statement.command;

import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a statement that contains parametric data.
 */
public class ParameterizedSingleSQLStatement extends AbstractSQLStatement {

    private List data;
    private int[] sqlTypes;
    
    public ParameterizedSingleSQLStatement(final MetabaseRepositoryShredderComponentRequest message, final String statement, final List data, final int[] sqlTypes)  {
        super(message, statement);
        this.data = data;
        this.sqlTypes = sqlTypes;
    }

    /**
     * @see com.brabelia.metamodels.db.model.statement.command.AbstractSQLStatement#executeStatement(java.sql.Connection)
     */
    public void executeStatement(final Connection connection) throws SQLException {
        // The statement is prepared before the try, so if preparing fails there is nothing to
        // close. The SQLException goes up to the base class's execute.
        PreparedStatement prepStatement = connection.prepareStatement(statement);                  
        try {
            Iterator iterator = data.iterator();
            Object dataValue = null;
            // i counts from 1 to match JDBC parameter indices, and sqlTypes must have an entry for
            // every value in data.
            int i = 0;
            while (iterator.hasNext()){
                dataValue = iterator.next();
                i++;
                if (dataValue == null){
                    prepStatement.setNull(i, sqlTypes[i - 1]);
                }
                else { 
                    // Special handling for blobs
                    if (sqlTypes[i-1] == java.sql.Types.BLOB){
                        byte[] content = getByteArrayForValue(dataValue);
                        if (content!=null){
                            // A value whose toString is "abc" becomes a stream of its
                            // default-charset bytes, with that array's length passed as the stream
                            // length.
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
            prepStatement.execute();
        } finally {
            // Closing in finally releases the prepared statement even when a bind or execute
            // throws.
            prepStatement.close();
        }
    }

    public List getData() {
        return data;
    }

    /** 
     * @see com.brabelia.metamodels.db.model.statement.command.SQLStatement#getKey()
     */
    public String getKey() {
        return this.getStatement();
    }

    /**
     * Return the Bytecharacters in byte array format
     * @param value
     * @return byte[] - byte array equivalent of the input
     */
    private byte[] getByteArrayForValue(final Object value){
        byte[] bytes = null;
        if (value != null){
            bytes = value.toString().getBytes();
        }
        return bytes;
    }
}
