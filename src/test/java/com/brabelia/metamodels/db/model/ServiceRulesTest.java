/*
 * Tests the service's rules for clients, lifecycle and requests it cannot process, with
 * ServiceFixture and reflection on private fields. Registering a receiver again under the same
 * client identifier replaces the connection, and clientShutdown removes it. After stop or kill,
 * requests are answered with a failure message. Requests that can't be processed are refused or
 * answered with one reply, and a database without a schema gives transaction ID -1.
 */
package com.brabelia.metamodels.db.model;

import static com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest.DELETE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.common.comm.api.Message;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderComponent;
import com.brabelia.metamodels.db.model.component.PropertyConfigSourceImpl;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.RequestFailedMessageImpl;
import com.brabelia.metamodels.db.model.pool.ConnectionPoolImpl;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class ServiceRulesTest {

    private static Message deleteRequest() {
        // A DELETE of a random UUID with no model, name or path: a request that needs no stored
        // rows.
        return new BasicIndexingServiceModelActionRequest(ServiceFixture.newUUID(), null, DELETE, null, "tester", null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own runtime class, not those
        // of its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static long transactions(ServiceFixture fixture) throws Exception {
        return (Long) fixture.value("SELECT COUNT(*) FROM DD_TXN_LOG");
    }

    @Test
    void registrationAddsReplacesAndRemovesTheClientConnection() throws Exception {
        ServiceFixture fixture = new ServiceFixture(3, true);
        // Reads the shredder component held by the service and then its collection of client
        // connections.
        Collection connections = (Collection) field(field(fixture.service, "shredder"), "clientConnections");
        assertEquals(1, connections.size());

        BlockingQueue<Message> second = new LinkedBlockingQueue<>();
        // A second registration under the same identifier keeps one connection, and replies now go
        // only to the new queue.
        fixture.service.setMessageReceiver(ServiceFixture.receiver(second, new ArrayList<>()), fixture.props, ServiceFixture.CLIENT);
        assertEquals(1, connections.size());
        fixture.service.send(deleteRequest(), "key", ServiceFixture.CLIENT);
        assertInstanceOf(MetabaseRepositoryShredderComponentRequest.class, second.poll(30, TimeUnit.SECONDS));
        assertNull(fixture.replies.poll(300, TimeUnit.MILLISECONDS));

        // After clientShutdown no connection is left for the client.
        fixture.service.clientShutdown(ServiceFixture.CLIENT);
        assertTrue(connections.isEmpty());
    }

    @Test
    void stopAndKillShutTheWorkerPoolsDown() throws Exception {
        ServiceFixture stopped = new ServiceFixture(3, true);
        stopped.service.stop();
        // After stop the request is not processed; the client gets a RequestFailedMessageImpl
        // instead.
        assertInstanceOf(RequestFailedMessageImpl.class, stopped.send(deleteRequest(), "key"));

        ServiceFixture killed = new ServiceFixture(3, true);
        killed.service.kill();
        // kill has the same effect on the reply as stop.
        assertInstanceOf(RequestFailedMessageImpl.class, killed.send(deleteRequest(), "key"));
    }

    @Test
    void requestsThatCannotBeProcessedAreRefusedOrAnsweredAtOnce() throws Exception {
        ServiceFixture fixture = new ServiceFixture(3, true);
        MetabaseRepositoryShredderComponent uninitialized = new MetabaseRepositoryShredderComponent(new PropertyConfigSourceImpl(fixture.props), new ConnectionPoolImpl(fixture.props));
        // A component built directly with new and not started throws IllegalArgumentException from
        // receive.
        assertThrows(IllegalArgumentException.class, () -> uninitialized.receive(null, deleteRequest(), "key"));

        // A null message is answered with a failure message under the key it was sent with.
        assertInstanceOf(RequestFailedMessageImpl.class, fixture.send(null, "null-message"));
        assertEquals("null-message", fixture.keys.get(0));
        // The two-argument send returns null for a model request, and neither this call nor the
        // null message writes a transaction row.
        assertNull(fixture.service.send(deleteRequest(), ServiceFixture.CLIENT));
        assertEquals(0, transactions(fixture));

        // no DD_TXN_LOG table: no transaction ID can be had
        ServiceFixture noSchema = new ServiceFixture(3, false);
        MetabaseRepositoryShredderComponentRequest reply = (MetabaseRepositoryShredderComponentRequest) noSchema.send(deleteRequest(), "key");
        // With no DD_TXN_LOG table the reply carries transaction ID -1 with ERROR severity.
        assertEquals(-1, reply.getTransactionID());
        assertEquals(IStatus.ERROR, reply.getStatus().getSeverity());
        // The failed request is answered exactly once.
        assertNull(noSchema.replies.poll(300, TimeUnit.MILLISECONDS));
    }
}
