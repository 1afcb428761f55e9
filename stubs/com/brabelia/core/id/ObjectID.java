/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.core.id;

/**
 * The identity of a stored object or model; its text is what toString returns.
 */
public interface ObjectID {
}
