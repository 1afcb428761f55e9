/*
 * Sends ADD requests through a running service and checks the rows stored under the reply's
 * transaction ID. The first test uses a batching size smaller than the example's row counts, so
 * both full batches and the final flush are used. The second covers a model with an element of an
 * unmapped metaclass, which still stores the mapped rows but ends with a warning, and a malformed
 * model, which ends with an error and stores no model row.
 */
package com.brabelia.metamodels.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class AddModelTest {

    private static final String REL = "http://www.brabelia.com/metamodels/relational";

    @Test
    void addStoresTheModelInBatchesAndRepliesOnce() throws Exception {
        // batching size 2: the example model gives more rows of one SQL than that
        ServiceFixture fixture = new ServiceFixture(2, true);
        ObjectID id = ServiceFixture.newUUID();
        MetabaseRepositoryShredderComponentRequest reply = fixture.send(IndexingServiceModelActionRequest.ADD, id, ServiceFixture.exampleModel());
        long txn = reply.getTransactionID();

        // Code 4 is StateChangeEvent.COMPLETED: processing ended with no error or warning.
        assertEquals(4, reply.getStatus().getCode());
        // Waiting briefly on the queue catches a second reply to the same request.
        assertNull(fixture.replies.poll(300, TimeUnit.MILLISECONDS), "a second reply");
        // txnState polls because the component writes the final TXN_STATE only after it has
        // replied.
        assertEquals(1, fixture.txnState(txn, 1));
        assertEquals("tester", fixture.value("SELECT USER_NME FROM DD_TXN_LOG WHERE ID = ? AND BEGIN_TXN IS NOT NULL", txn));
        // The UUID is stored split into two columns, LGCL_ID stays null for a UUID, and name, path
        // and user are the ones ServiceFixture puts in every request.
        assertEquals(UUID.getPart2((UUID) id), fixture.value("SELECT MDL_UUID2 FROM DD_MDL WHERE TXN_ID = ? AND MDL_UUID1 = ? AND LGCL_ID IS NULL"
                + " AND VRSN = '1' AND MDL_NME = 'model.xml' AND MDL_PATH = '/models/model.xml'", txn, UUID.getPart1((UUID) id)));
        assertEquals(REL, fixture.value("SELECT MTAMDL_URI FROM DD_MDL_MTAMDL WHERE TXN_ID = ?", txn));
        assertEquals(1, fixture.count("DD_MDL_MTAMDL", txn));
        // Seven index rows match the 2 DD_TABLE rows plus the 5 DD_COLUMN rows, and each index row
        // names its detail table.
        assertEquals(7, fixture.count("DD_INDEX", txn));
        assertEquals("DD_COLUMN", fixture.value("SELECT DETAIL_TBLE_NME FROM DD_INDEX WHERE TXN_ID = ? AND OBJ_ID = 't2c3' AND MTACLS_NME = 'Column'", txn));
        // Five relationship rows, the same as the number of columns, and t2c2 has t2 as its
        // parent.
        assertEquals(5, fixture.count("DD_RELATIONSHIPS", txn));
        assertEquals("t2", fixture.value("SELECT PARENT_ID FROM DD_RELATIONSHIPS WHERE TXN_ID = ? AND CHILD_ID = 't2c2'", txn));
        assertEquals(2, fixture.count("DD_TABLE", txn));
        assertEquals(5, fixture.count("DD_COLUMN", txn));
        // Attribute values are bound as VARCHAR, so the length is compared as the text '80'.
        assertEquals("VARCHAR", fixture.value("SELECT DATA_TYPE FROM DD_COLUMN WHERE TXN_ID = ? AND OBJ_ID = 't1c2' AND NME = 'NAME' AND LNGTH = '80'", txn));
        // An attribute that the element lacks is stored as NULL.
        assertEquals(1L, fixture.value("SELECT COUNT(*) FROM DD_COLUMN WHERE TXN_ID = ? AND OBJ_ID = 't1c1' AND LNGTH IS NULL", txn));
        assertEquals(1L, fixture.value("SELECT COUNT(*) FROM DD_TABLE WHERE TXN_ID = ? AND OBJ_ID = 't2' AND NME = 'ORDERS' AND DSCRPTN IS NULL", txn));
    }

    @Test
    void unmappedMetaclassesAndMalformedModelsEndWithCode5() throws Exception {
        ServiceFixture fixture = new ServiceFixture(10, true);
        // The View element's metaclass has no table, but the Table inside it is still stored.
        String model = "<m xmlns:v='urn:views' xmlns:r='" + REL + "'><v:View id='v1'><r:Table id='t1' name='T'/></v:View></m>";
        MetabaseRepositoryShredderComponentRequest reply = fixture.send(IndexingServiceModelActionRequest.ADD, ServiceFixture.newUUID(), model);
        long txn = reply.getTransactionID();

        // Code 5 is COMPLETED_WITH_ERRORS; the only child status is a warning that names the
        // unmapped metaclass.
        assertEquals(5, reply.getStatus().getCode());
        IStatus[] statuses = reply.getStatus().getChildren();
        assertEquals(1, statuses.length);
        assertEquals(IStatus.WARNING, statuses[0].getSeverity());
        assertTrue(statuses[0].getMessage().contains("View"), statuses[0].getMessage());
        // A request that ends with errors leaves the value 2 in TXN_STATE, where a clean one
        // leaves 1.
        assertEquals(2, fixture.txnState(txn, 2));
        assertEquals("Table", fixture.value("SELECT MTACLS_NME FROM DD_INDEX WHERE TXN_ID = ?", txn));
        assertEquals(1, fixture.count("DD_INDEX", txn));
        assertEquals(1, fixture.count("DD_TABLE", txn));
        // One metamodel row for each namespace that the model uses: the views one and the
        // relational one.
        assertEquals(2, fixture.count("DD_MDL_MTAMDL", txn));

        // The element is never closed and its prefix is not declared, so parsing fails: the
        // severity is ERROR and no DD_MDL row is written.
        reply = fixture.send(IndexingServiceModelActionRequest.ADD, ServiceFixture.newUUID(), "<m><r:Table id='t1'></m>");
        txn = reply.getTransactionID();
        assertEquals(5, reply.getStatus().getCode());
        assertEquals(IStatus.ERROR, reply.getStatus().getSeverity());
        assertEquals(2, fixture.txnState(txn, 2));
        assertEquals(0, fixture.count("DD_MDL", txn));
    }
}
