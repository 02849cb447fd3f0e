package com.brinorio.remote;

import com.brinorio.Message;
import com.google.protobuf.MessageLite;

/**
 * What the data layer asks of sync: queue a change for the server and start syncs.
 */
public interface SyncInterface {
    /**
     * Queues a message of the given type for the server; with sync, an upload is started. Returns
     * the message's queue id.
     */
    long enqueue(Message.StfMessage.Type type, MessageLite content, boolean sync);

    void fullSync();

    void incrementalSync();

    void uploadData();
}
