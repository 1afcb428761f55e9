package com.brabelia.metamodels.db.model.processing;

import com.brabelia.common.queue.Worker;
import com.brabelia.common.queue.WorkerFactory;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.processing.command.Command;

import org.eclipse.core.runtime.IStatus;

/**
 * Makes the workers of the models pool. Each runs one command; a ProcessingException becomes an
 * error status on the request, and the request is told that its command has ended either way.
 */
public class ModelProcessorFactory implements WorkerFactory {

    public Worker createWorker() {
        return new Worker() {
            public void process(Object work) {
                Command command = (Command) work;
                try {
                    command.execute();
                } catch (ProcessingException e) {
                    DBModelPlugin.Util.log(IStatus.ERROR, e, e.getMessage());
                    command.getMessage().addErrorStatus(e.getMessage(), e);
                } finally {
                    command.getMessage().commandEnded();
                }
            }
        };
    }
}
