/*
 * Replaces a stored model by running a DeleteFileCommand and then an AddFileCommand, both built
 * from the same request. The delete runs to completion first. If it throws, the add never runs.
 */
package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.statement.StatementTarget;

public class ReplaceCommand implements Command {

	
    /**
     * Both commands are created once in the constructor and reused on every execute.
     */
    AddFileCommand addCommand;
    DeleteFileCommand deleteCommand;

	public ReplaceCommand(MetabaseRepositoryShredderComponentRequest message, ConnectionPool pool, MetabaseRepositoryShredderConfigSource config, IDHelper helper, StatementTarget target, ObjectToDBMappingHelper insertMappingHelper) {
		super();
		
		addCommand = new AddFileCommand(message, helper, target, insertMappingHelper);
		// DeleteFileCommand rejects a null pool, config or message with IllegalArgumentException,
		// so this constructor can throw the same way.
		deleteCommand = new DeleteFileCommand(pool, config, message); 
	}

	


	public MetabaseRepositoryShredderComponentRequest getMessage() {
		// Both inner commands hold the same request, so taking it from the delete command gives
		// the request this object was built with.
		return deleteCommand.getMessage();
	}

	/** 
	 * @see com.brabelia.metamodels.db.model.processing.command.Command#execute()
	 */
	public void execute() throws ProcessingException {
		// Old rows are removed before new ones are added. A ProcessingException from the delete
		// skips the add.
		deleteCommand.execute();
		addCommand.execute();
	}
	

}
