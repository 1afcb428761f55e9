/*
 * Runs the statement commands directly on an H2 table, with no service, through a ConnectionPool
 * stub. The stub wraps each lent connection in a proxy that records every statement made, and
 * wraps prepared statements again so that one batch entry can be reported as failed. Counters
 * track the loans still out and, through the request's StatusListener, the statements added and
 * processed. Results are read on a second connection, so only committed rows count, and warnings
 * are read from the child statuses of the request.
 */
package com.brabelia.metamodels.db.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.common.comm.api.Message;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequestImpl;
import com.brabelia.metamodels.db.model.component.request.StatusListener;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.model.statement.command.BatchSQLStatement;
import com.brabelia.metamodels.db.model.statement.command.ParameterizedSingleSQLStatement;
import com.brabelia.metamodels.db.model.statement.command.SingleSQLStatement;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatementRulesTest {

    /**
     * Gives every test a database of its own.
     */
    private static int databases;

    private Connection db;
    /** A second connection, which sees only what is committed. */
    private Connection reader;
    /**
     * Up on each loan and down on each return, so 0 at the end means every connection came back.
     */
    private int lent;
    private int added;
    private int processed;
    /** The batch entry that the driver reports as failed, or -1. */
    private int failedEntry = -1;
    /** Every statement that a lent connection has made. */
    private final List<Statement> made = new ArrayList<>();
    /**
     * The request that collects warnings; a new one is made for each test.
     */
    private MetabaseRepositoryShredderComponentRequest request;

    /** Lends one connection and counts the loans still out. */
    private final ConnectionPool pool = new ConnectionPool() {
        public Connection getConnection(String userName) {
            lent++;
            // Every call is forwarded to the single db connection, so all loans share one real
            // connection.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) -> {
                Object result = method.invoke(db, args);
                if (result instanceof Statement) {
                    made.add((Statement) result);
                }
                // Only the results of prepareStatement are wrapped; made holds the unwrapped
                // statements, so the checks on isClosed look at the real ones.
                return method.getName().equals("prepareStatement") ? batchReporting((PreparedStatement) result) : result;
            });
        }

        public void returnConnection(Connection connection) {
            lent--;
        }
    };

    /** A statement whose executeBatch reports failedEntry as failed, as a driver that goes on after a failed entry does. */
    private PreparedStatement batchReporting(PreparedStatement statement) {
        return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PreparedStatement.class}, (proxy, method, args) -> {
            Object result = method.invoke(statement, args);
            // The real batch has already run, so the entry is still inserted and is only reported
            // as failed.
            if (method.getName().equals("executeBatch") && failedEntry >= 0) {
                ((int[]) result)[failedEntry] = Statement.EXECUTE_FAILED;
            }
            return result;
        });
    }

    @BeforeEach
    void setUp() throws Exception {
        // No DB_CLOSE_DELAY: the database lives only as long as db or reader stays open.
        String url = "jdbc:h2:mem:statements" + (++databases);
        db = DriverManager.getConnection(url);
        reader = DriverManager.getConnection(url);
        db.createStatement().execute("CREATE TABLE T (ID INT PRIMARY KEY, TXT VARCHAR(10), DATA BLOB)");
        // An ADD request with a null ID, made only to carry the status and the listener.
        request = new MetabaseRepositoryShredderComponentRequestImpl(new BasicIndexingServiceModelActionRequest(null, null, IndexingServiceModelActionRequest.ADD, "m", "tester", null));
        request.addStatusListener(new StatusListener() {
            public void requestProcessingEvent(Status status, Message message) {
            }

            public void statementAdded(Message message) {
                added++;
            }

            public void statementProcessed(Message message) {
                processed++;
            }
        });
    }

    private ResultSet read(String sql) throws Exception {
        ResultSet rows = reader.createStatement().executeQuery(sql);
        // Moves to the first row, which callers read directly.
        rows.next();
        return rows;
    }

    private IStatus[] warnings() {
        return request.getStatus().getChildren();
    }

    @Test
    void singleStatementsWarnOnFailureAndBindNullsAndBlobs() throws Exception {
        // Succeeds; the next statement fails on a table that does not exist.
        new SingleSQLStatement(request, "INSERT INTO T (ID, TXT) VALUES (1, 'a')").execute(pool);
        new SingleSQLStatement(request, "INSERT INTO MISSING VALUES (1)").execute(pool);
        // A null value is bound as VARCHAR NULL, and the Integer 42 goes into the BLOB column.
        new ParameterizedSingleSQLStatement(request, "INSERT INTO T (ID, TXT, DATA) VALUES (?, ?, ?)", Arrays.asList(2, null, 42),
                new int[] {Types.INTEGER, Types.VARCHAR, Types.BLOB}).execute(pool);

        // Every single statement counts once as added and once as processed, the failed one as
        // well.
        assertEquals(3, added);
        assertEquals(3, processed);
        assertEquals(0, lent);
        for (Statement statement : made) {
            assertTrue(statement.isClosed());
        }
        // Only the failed insert warns, and the warning names the missing table.
        assertEquals(1, warnings().length);
        assertEquals(IStatus.WARNING, warnings()[0].getSeverity());
        assertTrue(warnings()[0].getMessage().contains("MISSING"), warnings()[0].getMessage());
        ResultSet row = read("SELECT TXT, DATA FROM T WHERE ID = 2");
        assertNull(row.getString(1));
        // The test expects the BLOB to hold the bytes of the text "42".
        assertArrayEquals("42".getBytes(), row.getBytes(2));
    }

    @Test
    void batchesWarnOnceForFailedEntriesOrFailedSql() throws Exception {
        int[] types = {Types.INTEGER, Types.VARCHAR};
        BatchSQLStatement batch = new BatchSQLStatement(request, "INSERT INTO T (ID, TXT) VALUES (?, ?)", types);
        batch.addStatement(Arrays.asList(1, "a"));
        batch.addStatement(Arrays.asList(2, null));
        batch.addStatement(Arrays.asList(3, "c"));
        // The second entry is reported as failed even though its row is inserted.
        failedEntry = 1;
        batch.execute(pool);

        assertEquals(1, warnings().length);
        // The whole batch gives one warning that counts its failed entries: 1 out of 3.
        assertTrue(warnings()[0].getMessage().startsWith("1 statements resulted in errors out of 3"), warnings()[0].getMessage());
        ResultSet counts = read("SELECT COUNT(*), COUNT(TXT) FROM T");
        // All 3 rows are committed, and the row with ID 2 has a null TXT.
        assertEquals(3, counts.getInt(1));
        assertEquals(2, counts.getInt(2));

        failedEntry = -1;
        // ID 1 already exists, so this batch fails as a whole and adds a second warning.
        BatchSQLStatement duplicate = new BatchSQLStatement(request, "INSERT INTO T (ID, TXT) VALUES (?, ?)", types);
        duplicate.addStatement(Arrays.asList(1, "again"));
        duplicate.execute(pool);

        assertEquals(2, warnings().length);
        // Each batch counts once as added and once as processed, however many rows it holds: 2
        // batches give 2.
        assertEquals(2, added);
        assertEquals(2, processed);
        assertEquals(0, lent);
    }
}
