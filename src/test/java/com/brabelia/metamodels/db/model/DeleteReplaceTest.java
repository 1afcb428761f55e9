/*
 * Checks DELETE and REPLACE by counting, for each transaction, the rows of the six repository
 * tables. rows turns the counts into one list string, so a single assertEquals compares every
 * table at once, and send asserts a clean completion (code 4 and state 1) before it returns the
 * transaction ID. DELETE must remove the rows of every transaction of the given model ID and leave
 * other models alone, REPLACE must leave only the new model's rows, and a DELETE with a null ID
 * must fail with an error.
 */
package com.brabelia.metamodels.db.model;

import static com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest.ADD;
import static com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest.DELETE;
import static com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest.REPLACE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabelia.core.id.ObjectID;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class DeleteReplaceTest {

    private static final String[] TABLES = {"DD_MDL", "DD_MDL_MTAMDL", "DD_INDEX", "DD_RELATIONSHIPS", "DD_TABLE", "DD_COLUMN"};
    /**
     * The result of rows for a transaction that holds nothing.
     */
    private static final String NONE = "[0, 0, 0, 0, 0, 0]";
    /** The example model's rows, in the order of TABLES. */
    private static final String EXAMPLE = "[1, 1, 7, 5, 2, 5]";

    /** The rows that each repository table holds for the transaction, in the order of TABLES. */
    private static String rows(ServiceFixture fixture, long txnID) throws Exception {
        StringBuffer counts = new StringBuffer();
        for (int i = 0; i < TABLES.length; i++) {
            // "[" goes before the first count and ", " before every later one, giving for example
            // "[1, 1, 7, 5, 2, 5]".
            counts.append(i == 0 ? "[" : ", ").append(fixture.count(TABLES[i], txnID));
        }
        return counts.append(']').toString();
    }

    private static long send(ServiceFixture fixture, int type, ObjectID id, String model) throws Exception {
        MetabaseRepositoryShredderComponentRequest reply = fixture.send(type, id, model);
        assertEquals(4, reply.getStatus().getCode());
        assertEquals(1, fixture.txnState(reply.getTransactionID(), 1));
        return reply.getTransactionID();
    }

    @Test
    void deleteRemovesEveryTransactionOfTheModelAndNothingElse() throws Exception {
        // A batching size of 3 makes the example model use several batches per SQL.
        ServiceFixture fixture = new ServiceFixture(3, true);
        ObjectID id = ServiceFixture.newUUID();
        long first = send(fixture, ADD, id, ServiceFixture.exampleModel());
        // A second ADD of the same ID writes a separate transaction; DELETE must clear both.
        long second = send(fixture, ADD, id, ServiceFixture.exampleModel());
        // A model with another UUID, which must keep all its rows.
        long other = send(fixture, ADD, ServiceFixture.newUUID(), ServiceFixture.exampleModel());
        assertEquals(EXAMPLE, rows(fixture, first));

        // DELETE carries no model, so the fixture sends a null stream.
        send(fixture, DELETE, id, null);

        assertEquals(NONE, rows(fixture, first));
        assertEquals(NONE, rows(fixture, second));
        assertEquals(EXAMPLE, rows(fixture, other));
    }

    @Test
    void replaceSwapsTheStoredRowsForTheNewModel() throws Exception {
        ServiceFixture fixture = new ServiceFixture(3, true);
        ObjectID id = ServiceFixture.newUUID();
        long old = send(fixture, ADD, id, ServiceFixture.exampleModel());
        String changed = "<m xmlns:r='http://www.brabelia.com/metamodels/relational'><r:Table id='t9' name='ITEMS'><r:Column id='t9c1' name='SKU'/></r:Table></m>";

        // REPLACE runs as a new transaction; the rows of the old transaction must be gone
        // afterwards.
        long replaced = send(fixture, REPLACE, id, changed);

        assertEquals(NONE, rows(fixture, old));
        // One table and one column give two index rows and one relationship row.
        assertEquals("[1, 1, 2, 1, 1, 1]", rows(fixture, replaced));
        assertEquals("ITEMS", fixture.value("SELECT NME FROM DD_TABLE WHERE TXN_ID = ?", replaced));
    }

    @Test
    void deleteByLogicalIdAndRefusalOfANullId() throws Exception {
        ServiceFixture fixture = new ServiceFixture(3, true);
        // An ObjectID that is not a UUID is stored in LGCL_ID with both UUID columns null.
        long logical = send(fixture, ADD, ServiceFixture.logicalID("orders-model"), ServiceFixture.exampleModel());
        long other = send(fixture, ADD, ServiceFixture.logicalID("other-model"), ServiceFixture.exampleModel());
        assertEquals("orders-model", fixture.value("SELECT LGCL_ID FROM DD_MDL WHERE TXN_ID = ? AND MDL_UUID1 IS NULL AND MDL_UUID2 IS NULL", logical));

        // A new ObjectID with the same text matches the stored logical ID, so matching uses the
        // text and not the object.
        send(fixture, DELETE, ServiceFixture.logicalID("orders-model"), null);

        assertEquals(NONE, rows(fixture, logical));
        assertEquals(EXAMPLE, rows(fixture, other));

        // A null ID fails: code 5, ERROR severity, state 2, and the other model's rows are
        // untouched.
        MetabaseRepositoryShredderComponentRequest reply = fixture.send(DELETE, null, null);
        assertEquals(5, reply.getStatus().getCode());
        assertEquals(IStatus.ERROR, reply.getStatus().getSeverity());
        assertEquals(2, fixture.txnState(reply.getTransactionID(), 2));
        assertEquals(EXAMPLE, rows(fixture, other));
    }
}
