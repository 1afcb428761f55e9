package com.brabelia.metamodels.db.model.processing.helper;

/**
 * Tells where the objects of a metaclass are stored: the detail table, and the insert of a row
 * whose parameters are TXN_ID, OBJ_ID and then the values of the mapped attributes in the order
 * of getAttributeNames.
 */
public interface ObjectToDBMappingHelper {

    /** @return the detail table, or null when the metaclass is not mapped */
    String getTableName(String metaclass);

    String[] getAttributeNames(String metaclass);

    String getInsertStatement(String metaclass);

    int[] getParameterTypes(String metaclass);
}
