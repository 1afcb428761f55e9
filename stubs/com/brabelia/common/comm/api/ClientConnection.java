/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.comm.api;

import com.brabelia.common.comm.exception.CommunicationException;

/**
 * The service's side of one client: sends messages to that client.
 */
public interface ClientConnection {

    void send(Message message, String messageKey) throws CommunicationException;
}
