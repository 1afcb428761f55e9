package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;

/**
 * The work that one request asks for, run by a worker of the models pool.
 */
public interface Command {

    void execute() throws ProcessingException;

    /** The request that this command processes. */
    MetabaseRepositoryShredderComponentRequest getMessage();
}
