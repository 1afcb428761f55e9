/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.platform.resource;

import com.brabelia.common.comm.api.Message;

/**
 * A client's callback: receives the messages that a service sends to it.
 */
public interface MessageReceiver {

    void receive(Message message, String messageKey);
}
