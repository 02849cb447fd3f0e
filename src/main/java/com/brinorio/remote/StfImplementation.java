package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.log.Logger;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Vector;

/**
 * Sends the store-and-forward queue to the server, one batch per call, over the STF rpc.
 */
public class StfImplementation {
    private static final Logger log = Logger.get("StfImplementation");
    private final StfQueue queue;
    private final RemoteService remote;

    public StfImplementation(StfQueue queue, RemoteService remote) {
        this.queue = queue;
        this.remote = remote;
    }

    public static long enqueue(StfQueue queue, Message.StfMessage.Type type, MessageLite content) {
        return queue.enqueue(Message.StfMessage.newBuilder().setType(type.getNumber())
                .setMessage(content.toByteString()).build());
    }

    /**
     * Sends the next batch. On success its messages leave the queue; on failure they stay for a
     * later call and the error is thrown.
     */
    public void processQueue() throws IOException {
        Vector<Message.StfMessage> messages = queue.waitingMessages(true);
        if (messages.isEmpty()) {
            return;
        }
        try {
            remote.call(Message.Request.Type.STF,
                    Message.StfRequest.newBuilder().addAllMessages(messages).build());
        } catch (IOException e) {
            for (Message.StfMessage message : messages) {
                queue.later(message.getId());
            }
            throw e;
        }
        for (Message.StfMessage message : messages) {
            queue.dequeue(message.getId());
        }
        log.debug("Sent " + messages.size() + " queued messages");
    }
}
