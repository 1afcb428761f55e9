package com.brabelia.metamodels.db.core.jdbc;

/**
 * The queries that read the repository tables.
 */
public class JDBCTranslator {

    /** The detail tables that hold rows of a transaction; parameter 1 is TXN_ID. */
    public static class SelectFromIndexForTxnID {
        public static final String SQL = "SELECT DISTINCT DETAIL_TBLE_NME FROM DD_INDEX WHERE TXN_ID = ?"; //$NON-NLS-1$
    }

    /** The transactions of a model by the two halves of its UUID, parameters 1 and 2. */
    public static class SelectFromMdlTableForModelUUID {
        public static final String SQL = "SELECT TXN_ID FROM DD_MDL WHERE MDL_UUID1 = ? AND MDL_UUID2 = ?"; //$NON-NLS-1$
    }

    /** The transactions of a model by its logical ID and version, parameters 1 and 2. */
    public static class SelectFromMdlTableForModelLgclID {
        public static final String SQL = "SELECT TXN_ID FROM DD_MDL WHERE LGCL_ID = ? AND VRSN = ?"; //$NON-NLS-1$
    }
}
