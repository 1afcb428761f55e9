/*
 * Runs one indexing request from the command line and prints its reply. main checks the arguments
 * before anything is opened. It then loads the properties, starts the service and registers a
 * receiver. Next it sends the request and waits on a queue that the receiver fills. toObjectID
 * decides whether the ID goes out as a UUID or as a logical ID. The stream is closed and the
 * client and service are shut down after the reply or the timeout.
 */
import com.brabelia.common.comm.api.Message;
import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.RequestFailedMessageImpl;
import com.brabelia.metamodels.db.model.service.IndexingService;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.platform.resource.MessageReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;

/**
 * The host's part: starts IndexingService with the given properties, registers as a client, sends
 * one request, prints the reply and stops the service.
 *
 * IndexingServiceExample <properties> add <model file> [model id] | delete <model id> | replace <model file> <model id>
 *
 * A model ID that is not a UUID is a logical ID; add makes a new UUID when none is given.
 */
public class IndexingServiceExample {

    private static final String CLIENT = "example-client";

    public static void main(String[] args) throws Exception {
        // The action is read only when a third argument exists, so too few arguments fall to the
        // usage branch; for example, with only the properties file and delete, the action is
        // empty.
        String action = args.length > 2 ? args[1] : "";
        int type;
        String file = null;
        String id;
        if (action.equals("add")) {
            type = IndexingServiceModelActionRequest.ADD;
            file = args[2];
            id = args.length > 3 ? args[3] : java.util.UUID.randomUUID().toString();
        } else if (action.equals("delete")) {
            type = IndexingServiceModelActionRequest.DELETE;
            id = args[2];
        } else if (action.equals("replace") && args.length > 3) {
            type = IndexingServiceModelActionRequest.REPLACE;
            file = args[2];
            id = args[3];
        } else {
            System.err.println("usage: IndexingServiceExample <properties> add <model file> [model id] | delete <model id> | replace <model file> <model id>");
            System.exit(2);
            // The compiler treats System.exit as an ordinary call, so this return is what keeps
            // type and id definitely assigned below.
            return;
        }
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        props.load(in);
        in.close();
        // Only add and replace set file, so delete sends no stream and no name; the stream stays
        // open until the reply has come.
        BufferedInputStream stream = file == null ? null : new BufferedInputStream(new FileInputStream(file));
        String name = file == null ? null : new File(file).getName();

        IndexingService service = new IndexingService();
        service.start(props);
        // Replies come through the receiver callback, not as the result of send, so this queue
        // hands them to main.
        final BlockingQueue replies = new LinkedBlockingQueue();
        service.setMessageReceiver(new MessageReceiver() {
            public void receive(Message message, String messageKey) {
                replies.add(message);
            }
        }, props, CLIENT);
        service.send(new BasicIndexingServiceModelActionRequest(toObjectID(id), stream, type, name, System.getProperty("user.name"), file), "request-1", CLIENT);
        // Waits at most 120 seconds; a timeout gives null, which matches neither instanceof, so it
        // prints no reply.
        Object reply = replies.poll(120, TimeUnit.SECONDS);
        if (reply instanceof MetabaseRepositoryShredderComponentRequest) {
            MetabaseRepositoryShredderComponentRequest request = (MetabaseRepositoryShredderComponentRequest) reply;
            System.out.println("transaction ID: " + request.getTransactionID());
            System.out.println("code: " + request.getStatus().getCode());
            IStatus[] statuses = request.getStatus().getChildren();
            for (int i = 0; i < statuses.length; i++) {
                System.out.println("status: " + statuses[i].getMessage());
            }
        } else if (reply instanceof RequestFailedMessageImpl) {
            System.out.println("request failed: " + ((RequestFailedMessageImpl) reply).getMessage());
        } else {
            System.out.println("no reply");
        }
        // Printed in every case, so a generated ID can be used for a later delete or replace.
        System.out.println("model ID: " + id);
        if (stream != null) {
            stream.close();
        }
        service.clientShutdown(CLIENT);
        service.stop();
    }

    /**
     * A string that UUID rejects with IllegalArgumentException becomes an ObjectID whose toString
     * is the string itself, which AddFileCommand stores as the logical ID; id is final so the
     * anonymous class can use it.
     */
    private static ObjectID toObjectID(final String id) {
        try {
            return new UUID(id);
        } catch (IllegalArgumentException e) {
            return new ObjectID() {
                public String toString() {
                    return id;
                }
            };
        }
    }
}
