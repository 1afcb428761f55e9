package com.brabelia.metamodels.db.model.service.message;

import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;

import java.io.BufferedInputStream;

/**
 * Carries the stream of a model as it was given.
 */
public class BasicBufferedInputStreamWrapper implements BufferedInputStreamWrapper {

    private BufferedInputStream stream;

    public BasicBufferedInputStreamWrapper(BufferedInputStream stream) {
        this.stream = stream;
    }

    public BufferedInputStream getBufferedInputStream() {
        return stream;
    }
}
