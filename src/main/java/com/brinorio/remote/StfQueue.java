package com.brinorio.remote;

import com.brinorio.Message;

import java.util.Vector;

/**
 * The store-and-forward queue: messages kept on the device until the server has them.
 */
public interface StfQueue {
    long enqueue(Message.StfMessage message);

    /** The message reached the server: it leaves the queue. */
    void dequeue(long id);

    /** The message could not be sent: it stays, to be sent later. */
    void later(long id);

    /** The next batch of waiting messages, oldest first; markAsBusy keeps them from the next batch. */
    Vector<Message.StfMessage> waitingMessages(boolean markAsBusy);
}
