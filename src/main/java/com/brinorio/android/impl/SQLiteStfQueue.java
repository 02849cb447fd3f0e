/*
 * Persists store-and-forward messages in the SQLite table "stf" (id, type, data blob) and hands
 * them out oldest first in batches of about 256 KB. An in-memory busy set holds the ids handed out
 * for sending. dequeue deletes a delivered row and clears its mark, while later only clears the
 * mark so the row is offered again. Every method is synchronized on the instance, which keeps the
 * busy set consistent with the table reads.
 */
package com.brinorio.android.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.brinorio.Message;
import com.brinorio.data.DatabaseWrapper;
import com.brinorio.data.StatementWrapper;
import com.brinorio.remote.StfQueue;
import com.google.protobuf.ByteString;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class SQLiteStfQueue implements StfQueue {
    
    private static final String[] COLUMNS = new String[] { "id", "type", "data" };
    private DatabaseWrapper database;
    /**
     * Ids marked when a caller asks waitingMessages to mark them, held until dequeue or later. The
     * set lives only in memory.
     */
    private Set<Long> busy = new HashSet<Long>();
    
    public SQLiteStfQueue(DatabaseWrapper database) {
        this.database = database;
    }
    
    @Override
    public synchronized long enqueue(Message.StfMessage message) {
        ContentValues cv = new ContentValues(6);
        cv.put("type", message.getType());
        cv.put("data", message.getMessage().toByteArray());
        long recordId = database.insert("stf", null, cv);
        // An insert returns -1 on failure, and that is surfaced as an unchecked exception.
        if (recordId == -1) {
            throw new RuntimeException("Failed to save S&F message");
        }
        return recordId;
    }

    @Override
    public synchronized void dequeue(long id) {
        busy.remove(id);
        database.delete("stf", "id = ?", new String[] { Long.toString(id) });
    }

    @Override
    public synchronized void later(long id) {
        busy.remove(id);
    }

    @Override
    public synchronized Vector<Message.StfMessage> waitingMessages(boolean markAsBusy) {
        // Ascending id keeps sending order the same as insertion order.
        Cursor cur = database.query("stf", COLUMNS, null, null, null, null, "id ASC");
        try {
            Vector<Message.StfMessage> msgs = new Vector<Message.StfMessage>();
            int totalSize = 0;
            // Stop reading once roughly 256 KB of message data has been collected
            for (boolean go = cur.moveToFirst(); go && totalSize < 256000; go = cur.moveToNext()) {
                // The size limit is checked before each row, so the row that crosses it is still
                // included. For example, two 200000-byte messages are both returned, since the
                // total reaches 400000 only after the second. A single oversized message is also
                // returned on its own.
                long id = cur.getLong(0);
                // Busy rows are skipped and do not count toward the size limit.
                if (!busy.contains(id)) {
                    Message.StfMessage.Builder msgBuilder = Message.StfMessage.newBuilder();
                    msgBuilder.setId(id);
                    msgBuilder.setType(cur.getInt(1));
                    msgBuilder.setMessage(ByteString.copyFrom(cur.getBlob(2)));
                    msgs.add(msgBuilder.build());
                    totalSize += msgBuilder.getMessage().size();
                    if (markAsBusy) {
                        busy.add(id);
                    }
                }
            }
            return msgs;
        } finally {
            cur.close();
        }
    }

    public synchronized boolean haveWaitingMessages() {
        // True when there are more rows than busy ids, which holds only while busy ids belong to
        // existing rows; dequeue removes both together.
        return size() > busy.size();
    }
    
    public synchronized int size() {
        StatementWrapper stmt = database.compileStatement("SELECT COUNT(*) FROM stf");
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public synchronized long byteSize() {
        StatementWrapper stmt = database.compileStatement("SELECT SUM(LENGTH(data)) FROM stf");
        try {
            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    public synchronized void close() {
    }
}
