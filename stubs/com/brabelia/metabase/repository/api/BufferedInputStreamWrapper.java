/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.metabase.repository.api;

import java.io.BufferedInputStream;

/**
 * Carries the content of a model.
 */
public interface BufferedInputStreamWrapper {

    BufferedInputStream getBufferedInputStream();
}
