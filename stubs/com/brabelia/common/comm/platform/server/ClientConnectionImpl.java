/* Stand-in for the maker's framework, which cannot be had: a small working replacement. */
package com.brabelia.common.comm.platform.server;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.exception.CommunicationException;
import com.brabelia.platform.resource.MessageReceiver;

import java.util.Properties;

/**
 * Hands each message and its key to the client's MessageReceiver; a receiver that fails makes the
 * send fail with a CommunicationException.
 */
public class ClientConnectionImpl implements ClientConnection {

    private MessageReceiver receiver;

    public ClientConnectionImpl(MessageReceiver receiver, Properties props) {
        this.receiver = receiver;
    }

    public void send(Message message, String messageKey) throws CommunicationException {
        try {
            receiver.receive(message, messageKey);
        } catch (RuntimeException e) {
            throw new CommunicationException(e);
        }
    }
}
