/*
 * Keeps a reference to the service properties rather than a copy, and each getter parses its
 * property anew on every call.
 */
package com.brabelia.metamodels.db.model.component;

import java.util.Iterator;
import java.util.Properties;

/**
 * Reads the shredder's settings from the service properties. The insert mapping is every property
 * whose key starts with MAPPING_PREFIX, with the prefix taken off.
 */
public class PropertyConfigSourceImpl implements MetabaseRepositoryShredderConfigSource {

    public static final String MODEL_POOL_MAX_SIZE = "shredder.modelWorkerPool.maxSize"; //$NON-NLS-1$
    public static final String MODEL_POOL_KEEP_ALIVE = "shredder.modelWorkerPool.keepAlive"; //$NON-NLS-1$
    public static final String STATEMENT_POOL_MAX_SIZE = "shredder.statementWorkerPool.maxSize"; //$NON-NLS-1$
    public static final String STATEMENT_POOL_KEEP_ALIVE = "shredder.statementWorkerPool.keepAlive"; //$NON-NLS-1$
    public static final String BATCHING_SIZE = "shredder.statementBatchingSize"; //$NON-NLS-1$
    public static final String MAPPING_PREFIX = "shredder.mapping."; //$NON-NLS-1$

    private Properties props;

    public PropertyConfigSourceImpl(Properties props) {
        this.props = props;
    }

    /**
     * A missing key gives null, and parseInt(null) throws NumberFormatException, as does a
     * non-numeric value; the other numeric getters behave the same.
     */
    public int getModelWorkerPoolMaxSize() {
        return Integer.parseInt(props.getProperty(MODEL_POOL_MAX_SIZE));
    }

    public long getModelWorkerPoolKeepAlive() {
        return Long.parseLong(props.getProperty(MODEL_POOL_KEEP_ALIVE));
    }

    public int getStatementWorkerPoolMaxSize() {
        return Integer.parseInt(props.getProperty(STATEMENT_POOL_MAX_SIZE));
    }

    public long getStatementWorkerPoolKeepAlive() {
        return Long.parseLong(props.getProperty(STATEMENT_POOL_KEEP_ALIVE));
    }

    public int getStatementBatchingSize() {
        return Integer.parseInt(props.getProperty(BATCHING_SIZE));
    }

    /**
     * Builds a new Properties on each call; for example shredder.mapping.Table=DD_TBL becomes
     * Table=DD_TBL, and keys without the prefix are dropped. stringPropertyNames also includes the
     * properties' defaults.
     */
    public Properties getInsertMappingProperties() {
        Properties mapping = new Properties();
        Iterator iter = props.stringPropertyNames().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith(MAPPING_PREFIX)) {
                mapping.setProperty(key.substring(MAPPING_PREFIX.length()), props.getProperty(key));
            }
        }
        return mapping;
    }
}
