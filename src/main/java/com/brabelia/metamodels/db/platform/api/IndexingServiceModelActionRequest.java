package com.brabelia.metamodels.db.platform.api;

import com.brabelia.common.comm.api.Message;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;

/**
 * A client's request to add, delete or replace one model in the repository.
 */
public interface IndexingServiceModelActionRequest extends Message {

    /** The command types that getCommandType returns. */
    int ADD = 1;
    int DELETE = 2;
    int REPLACE = 3;

    Object getModelID();

    String getModelName();

    BufferedInputStreamWrapper getModelStream();

    String getModelURI();

    String getUserName();

    String getModelVersion();

    String getCommandTypeString();

    int getCommandType();

    String getModelRepositoryPath();
}
