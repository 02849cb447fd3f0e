/*
 * Keeps a local database in step with a remote service by sending SYNC calls through RemoteService
 * and applying each SyncResponse through a SyncDatabaseAdapter. Each synchronize() call builds one
 * SyncRequest, with pending and new-object data ranges first and hash checks for integrity after
 * them, then applies returned objects and compares returned range hashes against locally
 * calculated ones. Mismatched ranges are split into smaller checks or queued for download, so
 * repeated calls narrow down differences. Counters, the last seen update id and the SyncState are
 * static, so every instance shares them. setAdapter must be called before synchronize, since
 * request building already reads the adapter.
 */
package com.brinorio.remote;

import com.brinorio.Message.DataRequest;
import com.brinorio.Message.DataResponse;
import com.brinorio.Message.Item;
import com.brinorio.Message.ObjectRange;
import com.brinorio.Message.RangeHash;
import com.brinorio.Message.Request.Type;
import com.brinorio.Message.SyncObject;
import com.brinorio.Message.SyncRequest;
import com.brinorio.Message.SyncResponse;
import com.brinorio.UUID;
import com.brinorio.UserError;
import com.brinorio.data.SyncDatabaseAdapter;
import com.brinorio.log.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;

/**
 * Cross platform synchronization algorithm for objects. Everything you need is
 * available via the synchronize() method, which should be called periodically
 * in the background to synchronize.
 */
public class SyncImplementation {

    /**
     * Caps the data requests per sync request; once it is reached, no new-object request is added
     * and synchronize adds no hash checks.
     */
    private static final int DATA_RANGES = 25;

    private static Logger log = Logger.get("SynchronizeService");
    private RemoteService remote;

    /**
     * Counts idle syncs toward a full-range integrity check. From 5, the fifth idle call raises it
     * to 10 and schedules one; aggressive syncs and partial downloads add 10, and returned hash
     * checks reset it to 0.
     */
    private static int syncCounter = 5;
    private static boolean initialSetup = false;
    /**
     * Highest update id seen in any response; getNextUpdateId takes the larger of this and the
     * adapter's value.
     */
    private static long lastuid = 0;
    private static SyncState state = new SyncState();
    /**
     * Read from the adapter at the start of each synchronize and used to clear local objects once
     * the sync goes idle.
     */
    private static long minimumLocalUid = 0;

    /** Resets the static synchronization state. */
    public static void clearTemporaryData() {
        syncCounter = 5;
        lastuid = 0;
        minimumLocalUid = 0;
        state.reset();
    }

    public SyncImplementation(RemoteService remote) {
        this.remote = remote;
    }

    /**
     * Covers every id known so far: with lastuid 41 and an adapter value of 37 the range is
     * [0,42).
     */
    private ObjectRange cycleRange() {
        ObjectRange.Builder b = ObjectRange.newBuilder();
        b.setStart(0);
        b.setEnd(getNextUpdateId());
        return b.build();
    }

    private SyncDatabaseAdapter adapter;

    public void setAdapter(SyncDatabaseAdapter adapter) {
        this.adapter = adapter;
    }

    private static String rangeText(ObjectRange r) {
        return "[" + r.getStart() + "," + r.getEnd() + ")";
    }

    /**
     * The counter only advances while the state is idle, because the && short-circuits; busy syncs
     * never trigger a full-range check.
     */
    private void nextIntegrityCheck(SyncRequest.Builder sb) {
        if (state.isIdle() && ++syncCounter >= 10) {
            state.addRangeToCheck(cycleRange());
        }

        for (ObjectRange r : state.nextIntegrityCheckRanges(50))
            sb.addHashChecks(r);
    }

    /**
     * Returns one past the highest known update id, for example max(41, 37) + 1 = 42, or 1 when
     * neither side has seen anything.
     */
    private long getNextUpdateId() {
        long last = lastuid;
        long adapterLast = adapter.lastUpdateId();
        if (adapterLast > last)
            last = adapterLast;
        return last + 1;
    }

    /**
     * Requests remaining ranges recorded in the state first, each marked as initial setup, then a
     * request for objects newer than anything known if there is room.
     */
    private void nextUpdateCheck(SyncRequest.Builder sb) {
        boolean openEnded = false;

        for (ObjectRange range : state.nextDataRanges(DATA_RANGES)) {
            DataRequest.Builder db = DataRequest.newBuilder();
            db.setRange(range);
            db.setObjectLimit(500);
            db.setInitialSetup(true);
            sb.addDataRequests(db);
            log.trace("Requesting remaining data on " + rangeText(range));

            if (range.getEnd() == 0) {
                // An open-ended range; no further ranges are requested
                openEnded = true;
                break;
            }
        }

        // While an open-ended range is still being downloaded, no request
        // for new objects is added.
        if (openEnded)
            return;

        // This range sets only a start; the response for it is recognised later by an end of 0, so
        // processData does not clear local objects there.
        if (sb.getDataRequestsCount() < DATA_RANGES) {
            long nextId = getNextUpdateId();

            ObjectRange.Builder dataRequest = ObjectRange.newBuilder();
            dataRequest.setStart(nextId);

            DataRequest.Builder db = DataRequest.newBuilder();
            db.setRange(dataRequest);
            db.setObjectLimit(500);

            // A next id of 1 means no objects are known yet, so the flag stays on until hashes are
            // compared or a hash check fails.
            if (nextId == 1)
                initialSetup = true;

            db.setInitialSetup(initialSetup);

            sb.addDataRequests(db);
            log.trace("Requesting new objects on " + rangeText(dataRequest.clone().build()));
        }
    }

    /**
     * Turns the split points into consecutive sub-ranges ending at the original end: points
     * [0,40,70] for [0,100) give [0,40), [40,70) and [70,100). The returned list is modified here,
     * so it must be mutable.
     */
    private void checkDirtyRegion(RangeHash h) {
        ObjectRange r = h.getRange();

        List<Long> points = adapter.splitRange(r.getStart(), r.getEnd(), 10, 100);

        /*
         * If the range cannot be split, the whole dirty region is downloaded.
         * Otherwise each sub-range is scheduled for a hash check.
         */
        if (points.size() <= 1) {
            state.addRangeToDownload(r);
            return;
        }

        long start = points.get(0);
        points.remove(0);
        points.add(r.getEnd());

        for (long end : points) {
            ObjectRange range = ObjectRange.newBuilder().setStart(start).setEnd(end).build();
            state.addRangeToCheck(range);

            start = end;
        }
    }

    /**
     * Adding 10 makes the next idle integrity check schedule a full-range check straight away.
     */
    public SyncResult synchronize(boolean aggressive) throws IOException, UserError {
        if (aggressive)
            syncCounter += 10;

        return this.synchronize();
    }

    /**
     * Integrity checks are only added when fewer than DATA_RANGES data requests were queued, so
     * downloads take priority.
     */
    public SyncResult synchronize() throws IOException, UserError {
        log.info("Synchronizing");
        minimumLocalUid = adapter.currentMinimumLocalUpdateId();

        SyncRequest.Builder srb = SyncRequest.newBuilder();

        nextUpdateCheck(srb);

        if (srb.getDataRequestsCount() < DATA_RANGES)
            nextIntegrityCheck(srb);

        ByteString bs = remote.call(Type.SYNC, srb.build());
        SyncResponse sr = SyncResponse.parseFrom(bs);

        return processResponse(sr);
    }

    /**
     * Compares times in whole minutes, truncated toward zero: 10 minutes 59 seconds gives 10 and
     * passes. Above 1380 minutes (23 hours) the error asks for the date, otherwise for the time.
     */
    private void checkTime(long serverTimeMillis) throws UserError {
        long millis = System.currentTimeMillis();
        long abs = Math.abs((serverTimeMillis - millis) / 1000 / 60);

        // 10 minutes difference
        if (abs > 10) {
            if (abs > 23 * 60) {
                // 23 hours difference
                throw new UserError("Device date is incorrect, please set the date.");
            }

            throw new UserError("Device time is incorrect, please set the time.");
        }

    }

    /**
     * An empty response returns a default result without touching the state or clearing anything.
     */
    private SyncResult processResponse(SyncResponse sr) throws UserError {
        Logger.SYSTEM.logStatus();
        if (sr.hasServerTime())
            checkTime(sr.getServerTime() * 1000);

        SyncResult r = new SyncResult();

        if (sr.getDataCount() == 0 && sr.getHashesCount() == 0)
            return r;

        long start = System.currentTimeMillis();

        processData(sr, r);

        // Hashes are only compared once no data ranges remain to be downloaded.
        if (!state.isMoreDataRequired()) {
            // Hashes are compared only when no ranges remain to download, and initial setup ends
            // at that point.
            initialSetup = false;
            compareHashes(sr, r);
        } else {
            if (sr.getHashesCount() > 0)
                log.trace("Not comparing hashes, since we have missing data ranges");
        }

        if (!state.isIdle())
            r.setShouldSyncAgain(true);
        else {
            r.setShouldSyncAgain(false);
            /**
             * Once synchronization is idle, clear the local objects from
             * minimumLocalUid up to update id 1.
             */
            adapter.clearRange(minimumLocalUid, 1, null);
        }

        r.setProgress(state.getProgress());

        long milis = System.currentTimeMillis() - start;
        log.trace("Processed sync response in " + milis + "ms: " + r);

        return r;
    }

    /**
     * Applies each DataResponse in its own write transaction. The local lastuid starts at start -
     * 1, so a continuation with no objects starts again at the same start.
     */
    private void processData(SyncResponse sr, SyncResult r) {

        for (int i = 0; i < sr.getDataCount(); i++) {
            DataResponse dr = sr.getData(i);

            ObjectRange range = dr.getRange();

            String message = "Received data on " + rangeText(range) + ", " + dr.getObjectsCount();

            if (dr.getMoreData())
                message += " +" + dr.getRemainingObjects();

            log.trace(message);

            Hashtable<UUID, Boolean> dontClear = new Hashtable<UUID, Boolean>();
            long lastuid = range.getStart() - 1;

            // Per-object logging only for small responses, to keep the log short during bulk
            // downloads.
            boolean trace = sr.getDataCount() < 5 && dr.getObjectsCount() < 10;

            adapter.beginWriteTransaction();

            try {
                for (int j = 0; j < dr.getObjectsCount(); j++) {
                    SyncObject o = dr.getObjects(j);

                    UUID id = UUID.from(o.getId().toByteArray());
                    if (o.getDeleted())
                        r.removedObjects++;

                    if (o.getDeleted()) {
                        if (trace)
                            log.trace("Deleting " + o.getType() + " " + id);
                        adapter.delete(o.getType(), id);
                    } else {
                        // Ids kept here survive clearRange even if parsing fails below; the update
                        // id still advances lastuid in that case.
                        dontClear.put(id, true);
                        if (trace)
                            log.trace("Updating " + o.getType() + " " + id + " " + o.getUpdateId());
                        try {
                            Item item = Item.parseFrom(o.getData());
                            adapter.update(o.getType(), id, item, o.getUpdateId(), o.getHash());
                            r.receivedObjects++;
                        } catch (InvalidProtocolBufferException e) {
                            log.error("Error parsing message", e);
                        }
                    }

                    if (o.getUpdateId() > lastuid)
                        lastuid = o.getUpdateId();
                }
            } finally {
                // Ends the transaction even if an adapter call throws part way through.
                adapter.endTransaction();
            }

            // The shared lastuid only ever rises.
            if (lastuid > SyncImplementation.lastuid) {
                SyncImplementation.lastuid = lastuid;
            }

            /**
             * The range end being 0 indicates that the data range was retrieved
             * by requesting new data; hence no objects should be cleared.
             */
            if (range.getEnd() != 0) {
                // Removes local objects in a bounded range that the server did not return as live.
                int cleared = adapter.clearRange(range.getStart(), range.getEnd(), dontClear);

                state.clearedObjects(cleared);
            }

            state.downloadedRange(range, dr);

            // If there is more data, add the rest of this range to the list of
            // data to retrieve.
            if (dr.getMoreData()) {
                // Copies the range, keeping its end (including 0), and continues after the last
                // received id: [100,200) with a last id of 150 becomes [151,200).
                ObjectRange newRange = ObjectRange.newBuilder(range).setStart(1 + lastuid).build();
                state.addRangeToDownload(newRange);

                // Make it more aggressive
                syncCounter += 10;
            }
        }
    }

    /**
     * A ConcurrentModificationException stops the remaining checks and skips the counter reset
     * below, so checks run again on a later sync.
     */
    private void compareHashes(SyncResponse sr, SyncResult r) {
        try {
            // Compare our local hash with the hash the server has told us, for
            // the specified range. If we match, the range is marked as matched.
            // If we don't match, the dirty region is scheduled for further
            // checks or download.
            for (int i = 0; i < sr.getHashesCount(); i++) {
                RangeHash h = sr.getHashes(i);

                ObjectRange range = h.getRange();
                log.trace("Calculating hash for the range " + rangeText(range));

                // Calculates the local hash over the same bounds the server used, so the two
                // values can be compared directly.
                RangeHash rh = adapter.calculateHash(h.getRange().getStart(), h.getRange().getEnd());

                int localHash = rh.getHash();

                if (localHash != h.getHash()) {
                    r.mismatchedHashChecks++;
                    log.warn("Hash check failed for the range " + rangeText(range) + " " + localHash + " != " + h.getHash()
                            + " (" + h.getObjectCount() + ")");

                    // A mismatch ends initial setup, so later new-object requests are no longer
                    // marked as setup.
                    initialSetup = false;

                    // Adds smaller ranges to the hash check list, or the whole
                    // range to the download list
                    checkDirtyRegion(h);

                    state.hashFailed(range, rh.getObjectCount(), h.getObjectCount());
                } else {
                    // Records the local object count for the matched range in the shared state.
                    state.hashMatched(range, rh.getObjectCount());
                    r.matchedHashChecks++;
                }
            }

            /**
             * Hash checks were performed, so the integrity check counter is reset.
             */
            if (sr.getHashesCount() > 0)
                syncCounter = 0;
        } catch (ConcurrentModificationException e) {
            log.trace("Data modified, aborting hash checks");
        }
    }

    @Override
    public String toString() {
        return "Synchronize Service";
    }
}
