/*
 * Runs sync against a StubServer in a temporary folder. Before each test the server starts and
 * enrols a device, AndroidRemoteService gets its credentials, and temporary sync data and the
 * SQLite database start empty. syncAll repeats SyncImplementation.synchronize until no further
 * round is asked for and counts the rounds. The tests cover paged download, incremental changes,
 * repair of a mismatched range, upload of queued local changes through StfImplementation as the
 * server fails then answers, and refusal of a wrong key.
 */
package com.brinorio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.SQLiteStfQueue;
import com.brinorio.data.DatabaseTest;
import com.brinorio.data.Database;
import com.brinorio.data.DatabaseFactory;
import com.brinorio.data.Item;
import com.brinorio.data.SQLAdapter;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync with the server in stubs/, through SyncImplementation, StfImplementation, AndroidRemoteService,
 * SQLiteStfQueue and the SQLite adapter, joined as the sync service joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private AndroidRemoteService remote;
    private Database db;

    @Before
    public void enrol() throws Exception {
        server = StubServer.start(folder.newFolder(), 0);
        // Registers an enrollment key for the sample dataset; enrolling with it returns the id and
        // key used for authentication.
        server.addEnrollmentKey("key", "sample", "Ann", "ann@example.com");
        Map<String, Object> device = server.enrollDevice("key");
        remote = new AndroidRemoteService(RuntimeEnvironment.getApplication(), server.getBaseUrl());
        remote.setAuthDetails(UUID.from((String) device.get("enrollment_id")), (Long) device.get("enrollment_key"));
        // Cleared before each test, as the database is below, so no sync state carries over.
        SyncImplementation.clearTemporaryData();
        db = DatabaseTest.sqlite(DatabaseTest.schema(""));
    }

    @After
    public void stop() {
        server.stop();
    }

    static Message.Item job(UUID id, String title) {
        // One job message with the UUID's bytes as id and a single title attribute.
        return Message.Item.newBuilder().setId(ByteString.copyFrom(id.getBytes())).setType("job")
                .addAttribute(StubServer.text("title", title)).build();
    }

    private int jobs() throws Exception {
        return DatabaseTest.off(() -> db.getAll("job").size());
    }

    /** Syncs until the state is idle; gives the number of rounds. */
    private int syncAll(final boolean full) throws Exception {
        return DatabaseTest.off(() -> {
            SyncImplementation sync = new SyncImplementation(remote);
            sync.setAdapter((SQLAdapter) db.getAdapter());
            int rounds = 1;
            // rounds starts at 1 for the first call and grows once for each further round
            // requested.
            while (sync.synchronize(full).isShouldSyncAgain()) {
                rounds++;
            }
            return rounds;
        });
    }

    @Test
    public void downloadsInPagesThenChangesThenRepairsAMismatchedRange() throws Exception {
        List<Message.Item> jobs = new ArrayList<Message.Item>();
        UUID first = UUID.create();
        jobs.add(job(first, "Job 0"));
        // 1200 jobs; needing at least three rounds shows the full sync downloads in pages.
        for (int i = 1; i < 1200; i++) {
            jobs.add(job(UUID.create(), "Job " + i));
        }
        server.putObjects("sample", jobs);
        assertTrue(syncAll(true) >= 3);
        assertEquals(1200, jobs());

        // A rename and a delete on the server reach the device through an incremental sync: new
        // title, count down to 1199.
        server.putObject("sample", job(first, "Renamed"));
        server.deleteObject("sample", "job", jobs.get(1).getId().toByteArray());
        syncAll(false);
        assertEquals("Renamed", db.get("job", first).get("title"));
        assertEquals(1199, jobs());

        // An object the server does not have, inside the downloaded range, fails the range's hash
        // check and is cleared.
        final UUID stray = UUID.create();
        DatabaseTest.off(() -> {
            ((SQLAdapter) db.getAdapter()).update("job", stray, job(stray, "Stray"), 600, 12345);
            return null;
        });
        assertEquals(1200, jobs());
        // A full sync checks the range, finds the mismatch and clears the stray.
        syncAll(true);
        assertNull(db.get("job", stray));
        assertEquals(1199, jobs());
    }

    @Test
    public void localChangesAreQueuedAndUploadedOnceTheServerAnswers() throws Exception {
        final SQLiteStfQueue queue = new SQLiteStfQueue(DatabaseFactory.BuildAdapterFactory()
                .getWrapper(RuntimeEnvironment.getApplication()));
        // Only enqueueing does anything here, so nothing reaches the server until processQueue
        // runs.
        SyncInterface toQueue = new SyncInterface() {
            public long enqueue(Message.StfMessage.Type type, MessageLite content, boolean sync) {
                return StfImplementation.enqueue(queue, type, content);
            }

            public void fullSync() {
            }

            public void incrementalSync() {
            }

            public void uploadData() {
            }
        };
        final UUID gone = UUID.create();
        server.putObject("sample", job(gone, "To delete"));
        syncAll(true);
        Item customer = db.create("customer", null);
        customer.set("name", "Acme");
        customer.save();
        Item job = db.create("job", null);
        job.set("title", "Fix roof");
        job.setBelongsTo("customer", customer);
        job.save();
        db.get("job", gone).delete();
        // The new customer, the new job and the deletion all go into a single queued message.
        db.storeAndForward(toQueue);
        assertEquals(1, queue.size());

        final StfImplementation stf = new StfImplementation(queue, remote);
        // With the server failing, processQueue throws; off wraps it in ExecutionException, and
        // the message stays queued.
        server.setFailing(true);
        try {
            DatabaseTest.off(() -> {
                stf.processQueue();
                return null;
            });
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof HttpException);
        }
        assertTrue(queue.haveWaitingMessages());
        server.setFailing(false);
        // Once the server answers, the same message is sent and the queue empties.
        DatabaseTest.off(() -> {
            stf.processQueue();
            return null;
        });
        assertEquals(0, queue.size());

        Map<String, Message.Item> onServer = new HashMap<String, Message.Item>();
        for (Message.Item item : server.getObjects("sample")) {
            onServer.put(UUID.from(item.getId().toByteArray()).toString(), item);
        }
        // The new customer and job are there, and the deleted job is gone.
        assertEquals(3, onServer.size()); // with the enrolled user's object
        assertNull(onServer.get(gone.toString()));
        Message.Item uploaded = onServer.get(job.getId().toString());
        assertEquals("Fix roof", uploaded.getAttribute(0).getValue().getText());
        // The job's first relationship carries the customer's id on its left side.
        assertEquals(customer.getId(), UUID.from(uploaded.getRelationship(0).getLeft().toByteArray()));
    }

    @Test
    public void aWrongKeyIsRefusedWith401() throws Exception {
        // An unknown id with key 1 gets HTTP 401, read from HttpException.getCode.
        remote.setAuthDetails(UUID.create(), 1);
        try {
            syncAll(false);
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, ((HttpException) e.getCause()).getCode());
        }
    }
}
