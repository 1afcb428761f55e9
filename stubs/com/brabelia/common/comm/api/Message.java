/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.comm.api;

/**
 * What travels between a client and a service.
 */
public interface Message {
}
