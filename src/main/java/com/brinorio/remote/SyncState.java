package com.brinorio.remote;

import com.brinorio.Message.DataResponse;
import com.brinorio.Message.ObjectRange;
import com.brinorio.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ranges still to download and to hash-check. A range stays pending until its answer has
 * been processed, so a failed request sends it again.
 */
public class SyncState {
    private static final Logger log = Logger.get("SyncState");
    private final List<ObjectRange> toDownload = new ArrayList<ObjectRange>();
    private final List<ObjectRange> toCheck = new ArrayList<ObjectRange>();
    // Objects the server says remain, by the end of the range they remain in.
    private final Map<Long, Long> remaining = new HashMap<Long, Long>();
    private long received;

    public synchronized void reset() {
        toDownload.clear();
        toCheck.clear();
        remaining.clear();
        received = 0;
    }

    public synchronized boolean isIdle() {
        return toDownload.isEmpty() && toCheck.isEmpty();
    }

    public synchronized boolean isMoreDataRequired() {
        return !toDownload.isEmpty();
    }

    /** Objects received against those the server says remain; 1 when nothing remains. */
    public synchronized double getProgress() {
        long left = 0;
        for (long count : remaining.values()) {
            left += count;
        }
        if (toDownload.isEmpty() || left == 0) {
            return 1.0;
        }
        return (double) received / (received + left);
    }

    public synchronized void addRangeToCheck(ObjectRange range) {
        toCheck.add(range);
    }

    public synchronized void addRangeToDownload(ObjectRange range) {
        toDownload.add(range);
    }

    public synchronized Iterable<ObjectRange> nextIntegrityCheckRanges(int max) {
        return new ArrayList<ObjectRange>(toCheck.subList(0, Math.min(max, toCheck.size())));
    }

    public synchronized Iterable<ObjectRange> nextDataRanges(int max) {
        return new ArrayList<ObjectRange>(toDownload.subList(0, Math.min(max, toDownload.size())));
    }

    public synchronized void downloadedRange(ObjectRange range, DataResponse response) {
        toDownload.remove(range);
        remaining.remove(range.getEnd());
        received += response.getObjectsCount();
        if (response.getMoreData()) {
            // The caller adds the rest of the range again, under a new start.
            remaining.put(range.getEnd(), response.getRemainingObjects());
        } else if (toDownload.isEmpty()) {
            remaining.clear();
            received = 0;
        }
    }

    public synchronized void clearedObjects(int count) {
        if (count > 0) {
            log.debug("Cleared " + count + " objects");
        }
    }

    public synchronized void hashFailed(ObjectRange range, int localCount, int remoteCount) {
        toCheck.remove(range);
        log.debug("Hash mismatch: " + localCount + " local objects, " + remoteCount + " on the server");
    }

    public synchronized void hashMatched(ObjectRange range, int count) {
        toCheck.remove(range);
    }
}
