package com.brinorio.remote;

/**
 * What one sync round did, and whether another round is needed.
 */
public class SyncResult {
    public int receivedObjects;
    public int removedObjects;
    public int matchedHashChecks;
    public int mismatchedHashChecks;
    private boolean shouldSyncAgain;
    // A round that changed nothing leaves the data complete.
    private double progress = 1.0;

    public boolean isShouldSyncAgain() {
        return shouldSyncAgain;
    }

    public void setShouldSyncAgain(boolean shouldSyncAgain) {
        this.shouldSyncAgain = shouldSyncAgain;
    }

    /** The share of the data downloaded so far, from 0 to 1. */
    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    /** True once no data remains to be downloaded. */
    public boolean isComplete() {
        return progress >= 1.0;
    }

    @Override
    public String toString() {
        return "received " + receivedObjects + ", removed " + removedObjects + ", hashes matched "
                + matchedHashChecks + ", mismatched " + mismatchedHashChecks + ", progress " + progress
                + (shouldSyncAgain ? ", again" : "");
    }
}
