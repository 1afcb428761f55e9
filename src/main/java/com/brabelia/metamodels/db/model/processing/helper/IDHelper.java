package com.brabelia.metamodels.db.model.processing.helper;

import com.brabelia.metamodels.db.model.exception.IDException;

/**
 * Hands out the IDs of transactions.
 */
public interface IDHelper {

    long getTransactionID(String userName, String commandType, long time) throws IDException;
}
