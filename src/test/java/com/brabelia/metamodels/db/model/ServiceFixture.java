/*
 * Starts a real IndexingService for tests on a new in-memory H2 database and reads its results in
 * two ways. Replies come back through a registered MessageReceiver into a blocking queue, and
 * table contents are read with plain JDBC on a separate connection to the same database. The
 * constructor loads the example properties, overrides the database URL and the batching size,
 * opens the test connection, and then starts the service and registers the client, so replies are
 * queued from the first request on. The send methods build a request, wait for its reply and
 * return it.
 */
package com.brabelia.metamodels.db.model;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.brabelia.common.comm.api.Message;
import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.component.PropertyConfigSourceImpl;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.pool.ConnectionPoolImpl;
import com.brabelia.metamodels.db.model.service.IndexingService;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.platform.resource.MessageReceiver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An IndexingService started as the host starts it, with the example's properties on a new
 * in-memory H2 database, and one registered client whose replies and their keys are queued.
 */
class ServiceFixture {

    static final String CLIENT = "client";
    /**
     * Counts fixtures so that each one gets a database name of its own and tests never see each
     * other's rows.
     */
    private static int databases;

    final String url;
    final Properties props = new Properties();
    final IndexingService service = new IndexingService();
    final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    final List<String> keys = new Vector<>();
    final Connection db;

    ServiceFixture(int batchingSize, boolean schema) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; INIT runs the
        // schema script on connect, and without it there is no DD_TXN_LOG, which makes getting a
        // transaction ID fail.
        url = "jdbc:h2:mem:db" + (++databases) + ";DB_CLOSE_DELAY=-1"
                + (schema ? ";INIT=RUNSCRIPT FROM 'classpath:com/brabelia/metamodels/db/model/repository.sql'" : "");
        // The path is relative, so the tests must run from the project's root directory.
        try (FileInputStream in = new FileInputStream("example/indexing-service.properties")) {
            props.load(in);
        }
        props.setProperty(ConnectionPoolImpl.URL, url);
        props.setProperty(PropertyConfigSourceImpl.BATCHING_SIZE, String.valueOf(batchingSize));
        db = DriverManager.getConnection(url, "sa", "");
        service.start(props);
        // Registering under CLIENT routes the replies to every send below into the replies queue.
        service.setMessageReceiver(receiver(replies, keys), props, CLIENT);
    }

    static MessageReceiver receiver(BlockingQueue<Message> replies, List<String> keys) {
        // The key is recorded before the message; Vector is synchronized, since the receiver is
        // called from the service's threads.
        return (message, key) -> {
            keys.add(key);
            replies.add(message);
        };
    }

    static ObjectID newUUID() {
        // A random UUID in its text form, so every model ID is new.
        return new UUID(java.util.UUID.randomUUID().toString());
    }

    static ObjectID logicalID(String text) {
        // An ObjectID whose only defined behaviour is toString returning the given text, which the
        // service stores as a logical ID.
        return new ObjectID() {
            public String toString() {
                return text;
            }
        };
    }

    static String exampleModel() throws Exception {
        return Files.readString(Paths.get("example/model.xml"));
    }

    /** Sends the message and waits for the first reply, which may be null. */
    Message send(Message message, String key) throws Exception {
        service.send(message, key, CLIENT);
        // Waits up to 30 s and returns null if no reply came in that time.
        return replies.poll(30, TimeUnit.SECONDS);
    }

    MetabaseRepositoryShredderComponentRequest send(int type, Object id, String xml) throws Exception {
        // A null model gives a null stream, as a DELETE request needs.
        BufferedInputStream stream = xml == null ? null : new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Model name, user and path are fixed; the tests assert these same values in DD_MDL and
        // DD_TXN_LOG.
        Message reply = send(new BasicIndexingServiceModelActionRequest((ObjectID) id, stream, type, "model.xml", "tester", "/models/model.xml"), "key");
        assertNotNull(reply, "no reply");
        return (MetabaseRepositoryShredderComponentRequest) reply;
    }

    /** The first column of the first row, or null when there is no row. */
    Object value(String sql, Object... params) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rows = statement.executeQuery();
            // Only the first column of the first row is read; the rest are ignored.
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    /**
     * The TXN_STATE of a transaction, once it is the one expected or after 10 s: the component
     * writes it after it has sent the reply.
     */
    Object txnState(long txnID, int expected) throws Exception {
        Object state = null;
        // At most 100 reads: the first at once and then one every 100 ms, for about 9.9 s in all;
        // the loop stops as soon as the state equals the expected value and otherwise returns the
        // last value read, which may be null, so a failed assertion shows what was found.
        for (int i = 0; i < 100 && !Integer.valueOf(expected).equals(state); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            state = value("SELECT TXN_STATE FROM DD_TXN_LOG WHERE ID = ? AND END_TXN IS NOT NULL", txnID);
        }
        return state;
    }

    long count(String table, long txnID) throws Exception {
        // The table name is concatenated because a parameter cannot stand for a table; H2 returns
        // COUNT(*) as a Long.
        return (Long) value("SELECT COUNT(*) FROM " + table + " WHERE TXN_ID = ?", txnID);
    }
}
