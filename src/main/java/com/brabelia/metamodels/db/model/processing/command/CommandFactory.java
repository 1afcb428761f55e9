/*
 * Holds the shared pool, configuration, ID helper and statement target factory, and builds a new
 * command from them for each request. The mapping helper built in the constructor is shared by
 * every add and replace command.
 */
package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.processing.helper.PropertyObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.statement.StatementTargetFactoryImpl;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

/**
 * Makes the command for a request by its command type: delete, replace, and add for any other.
 * The insert mapping helper is made once, from the configuration's insert mapping.
 */
public class CommandFactory {

    private ConnectionPool pool;
    private MetabaseRepositoryShredderConfigSource config;
    private IDHelper idHelper;
    private StatementTargetFactoryImpl targetFactory;
    private ObjectToDBMappingHelper insertMappingHelper;

    public CommandFactory(ConnectionPool pool, MetabaseRepositoryShredderConfigSource config, IDHelper idHelper, StatementTargetFactoryImpl targetFactory) {
        this.pool = pool;
        this.config = config;
        this.idHelper = idHelper;
        this.targetFactory = targetFactory;
        // getInsertMappingProperties returns a fresh Properties, so later changes to the service
        // properties do not reach this helper.
        this.insertMappingHelper = new PropertyObjectToDBMappingHelper(config.getInsertMappingProperties());
    }

    public Command createCommand(MetabaseRepositoryShredderComponentRequest request) {
        switch (request.getCommandType()) {
            case IndexingServiceModelActionRequest.DELETE:
                // A delete gets no statement target; it is given the pool and the configuration
                // instead.
                return new DeleteFileCommand(pool, config, request);
            case IndexingServiceModelActionRequest.REPLACE:
                // Each add or replace request gets its own statement target from the factory.
                return new ReplaceCommand(request, pool, config, idHelper, targetFactory.createStatementTarget(request), insertMappingHelper);
            default:
                return new AddFileCommand(request, idHelper, targetFactory.createStatementTarget(request), insertMappingHelper);
        }
    }
}
