/*
 * Carries the data for one indexing request on a model: its id, name, user, command type,
 * repository path and content stream. The constructor wraps the given BufferedInputStream in a
 * BasicBufferedInputStreamWrapper, and getModelStream returns that wrapper. The model name and
 * user name can be replaced after construction through their setters, while the repository path is
 * final and fixed at construction.
 */
package com.brabelia.metamodels.db.model.service.message;

import com.brabelia.core.id.ObjectID;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.io.BufferedInputStream;

/**
 * BasicIndexingServiceModelActionRequest
 */
public class BasicIndexingServiceModelActionRequest implements IndexingServiceModelActionRequest {

	private BufferedInputStreamWrapper stream;
	/**
	 * Returned from getModelID typed as Object, so callers need a cast to use it as an ObjectID.
	 */
	private ObjectID id = null;
	private int commandType;
	private String modelName;
	private String userName;
	private final String modelRepositoryPath;
	
	/**
	 * Constructor for BasicIndexingServiceModelActionRequest.
	 */
	public BasicIndexingServiceModelActionRequest(final ObjectID id, BufferedInputStream stream, final int commandType, final String modelName, final String userName, final String modelRepositoryPath) {
		super();
		this.id = id;
		this.userName = userName;
		this.modelName = modelName;
		this.commandType = commandType;
		this.modelRepositoryPath = modelRepositoryPath;
		// The raw stream is not kept; only the wrapper is stored, because getModelStream must
		// return the wrapper type the interface declares.
		this.stream = new BasicBufferedInputStreamWrapper(stream);
	}

	/** 
	 * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getModelID()
	 */
	public Object getModelID() {
		return id;
	}

	/** 
	 * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getModelName()
	 */
	public String getModelName() {
		return this.modelName;
	}

	/** 
	 * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getModelStream()
	 */
	public BufferedInputStreamWrapper getModelStream() {
		return this.stream;
	}

	/** 
	 * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getModelURI()
	 */
	public String getModelURI() {
		return null;
	}

	/** 
	 * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getUserName()
	 */
	public String getUserName() {
		return this.userName;
	}

    /** 
     * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getModelVersion()
     */
    public String getModelVersion() {
        
        return "1"; //$NON-NLS-1$
    }

    /** 
     * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getCommandTypeString()
     */
    public String getCommandTypeString() {
        return null;
    }


    /** 
     * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getCommandType()
     */
    public int getCommandType() {
        return this.commandType;
    }

    /**
     * Lets a caller rename the model after the request has been built. getModelName returns
     * whatever value was set last.
     */
    public void setModelName(final String newModelName) {
        this.modelName = newModelName;
    }
    
    /**
     * Replaces the user name that getUserName reports for this request.
     */
    public void setUserName(final String newUserName) {
        this.userName= newUserName;
    }

	/**
	 * @see com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest#getModelRepositoryPath()
	 */
	public String getModelRepositoryPath() {
		return modelRepositoryPath;
	}
}
