package com.brabelia.metamodels.db.model.component;

import java.util.Properties;

/**
 * The settings of the shredder component: worker pool sizes and keep-alive times (milliseconds),
 * the batching size of statements, and the insert mapping of metaclasses to detail tables.
 */
public interface MetabaseRepositoryShredderConfigSource {

    int getModelWorkerPoolMaxSize();

    long getModelWorkerPoolKeepAlive();

    int getStatementWorkerPoolMaxSize();

    long getStatementWorkerPoolKeepAlive();

    int getStatementBatchingSize();

    Properties getInsertMappingProperties();
}
