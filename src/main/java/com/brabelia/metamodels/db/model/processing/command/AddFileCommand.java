package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.statement.StatementTarget;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Takes the request's model apart into rows under the request's transaction ID: the model row,
 * one row per metamodel used, and for each object an index row, its detail row and, when it is
 * contained by another object, a relationship row. Each element under the root is an object: its
 * namespace is its metamodel, its local name its metaclass, its "id" attribute its ID.
 */
public class AddFileCommand implements Command {

    private static final String MDL_INSERT = "INSERT INTO DD_MDL (TXN_ID, MDL_UUID1, MDL_UUID2, LGCL_ID, VRSN, MDL_NME, MDL_PATH) VALUES (?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
    private static final int[] MDL_TYPES = {Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
    private static final String MTAMDL_INSERT = "INSERT INTO DD_MDL_MTAMDL (TXN_ID, MTAMDL_URI) VALUES (?, ?)"; //$NON-NLS-1$
    private static final int[] MTAMDL_TYPES = {Types.BIGINT, Types.VARCHAR};
    private static final String INDEX_INSERT = "INSERT INTO DD_INDEX (TXN_ID, OBJ_ID, MTACLS_NME, DETAIL_TBLE_NME) VALUES (?, ?, ?, ?)"; //$NON-NLS-1$
    private static final int[] INDEX_TYPES = {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
    private static final String RELATIONSHIP_INSERT = "INSERT INTO DD_RELATIONSHIPS (TXN_ID, PARENT_ID, CHILD_ID) VALUES (?, ?, ?)"; //$NON-NLS-1$
    private static final int[] RELATIONSHIP_TYPES = {Types.BIGINT, Types.VARCHAR, Types.VARCHAR};
    private static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$

    private MetabaseRepositoryShredderComponentRequest message;
    private StatementTarget target;
    private ObjectToDBMappingHelper insertMappingHelper;
    private Long txnID;
    private Set metamodels = new LinkedHashSet();
    private Set unmappedMetaclasses = new HashSet();

    public AddFileCommand(MetabaseRepositoryShredderComponentRequest message, IDHelper helper, StatementTarget target, ObjectToDBMappingHelper insertMappingHelper) {
        this.message = message;
        this.target = target;
        this.insertMappingHelper = insertMappingHelper;
    }

    public MetabaseRepositoryShredderComponentRequest getMessage() {
        return message;
    }

    /**
     * A model that cannot be read as XML stores nothing. What the target still holds is sent when
     * the command ends, whatever happens.
     */
    public void execute() throws ProcessingException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(message.getModelStream().getBufferedInputStream());
        } catch (Exception e) {
            Object[] params = {message.getModelName()};
            throw new ProcessingException(e, DBModelPlugin.Util.getString("AddFileCommand.Unable_to_read_the_model_{0}_1", params)); //$NON-NLS-1$
        }
        try {
            txnID = Long.valueOf(message.getTransactionID());
            Object modelID = message.getModelID();
            Long uuid1 = null;
            Long uuid2 = null;
            String lgclID = null;
            if (modelID instanceof UUID) {
                uuid1 = Long.valueOf(UUID.getPart1((UUID) modelID));
                uuid2 = Long.valueOf(UUID.getPart2((UUID) modelID));
            } else if (modelID != null) {
                lgclID = modelID.toString();
            }
            target.addStatement(MDL_INSERT, MDL_TYPES, Arrays.asList(new Object[] {txnID, uuid1, uuid2, lgclID, message.getModelVersion(), message.getModelName(), message.getModelRepositoryPath()}));
            addObjects(document.getDocumentElement(), null);
            Iterator iter = metamodels.iterator();
            while (iter.hasNext()) {
                target.addStatement(MTAMDL_INSERT, MTAMDL_TYPES, Arrays.asList(new Object[] {txnID, iter.next()}));
            }
        } finally {
            target.flush();
        }
    }

    /**
     * Adds the rows of every object element under parent, and of the objects they contain. An
     * object whose metaclass has no detail table is not stored; the request gets one warning per
     * such metaclass, and the objects it contains are still stored.
     */
    private void addObjects(Element parent, String parentID) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            String metaclass = element.getLocalName();
            String objectID = getAttribute(element, ID_ATTRIBUTE);
            metamodels.add(element.getNamespaceURI());
            String table = insertMappingHelper.getTableName(metaclass);
            if (table == null) {
                if (unmappedMetaclasses.add(metaclass)) {
                    message.addWarningStatus(DBModelPlugin.Util.getString("AddFileCommand.No_detail_table_is_mapped_for_the_metaclass_{0}_1", metaclass), null); //$NON-NLS-1$
                }
            } else {
                target.addStatement(INDEX_INSERT, INDEX_TYPES, Arrays.asList(new Object[] {txnID, objectID, metaclass, table}));
                List row = new ArrayList();
                row.add(txnID);
                row.add(objectID);
                String[] attributes = insertMappingHelper.getAttributeNames(metaclass);
                for (int i = 0; i < attributes.length; i++) {
                    row.add(getAttribute(element, attributes[i]));
                }
                target.addStatement(insertMappingHelper.getInsertStatement(metaclass), insertMappingHelper.getParameterTypes(metaclass), row);
                if (parentID != null) {
                    target.addStatement(RELATIONSHIP_INSERT, RELATIONSHIP_TYPES, Arrays.asList(new Object[] {txnID, parentID, objectID}));
                }
            }
            addObjects(element, objectID);
        }
    }

    private static String getAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
