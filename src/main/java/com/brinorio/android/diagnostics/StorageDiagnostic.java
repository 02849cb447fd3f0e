/*
 * Checks storage health and returns one code in the 200 range. It checks internal free space
 * first, then the external storage state. Only when external storage is mounted does it check the
 * combined upload queue size and the free space on the queue's volume. The first failing check
 * decides the result, and a successful result carries the formatted free space and queue size for
 * its message. The public static helpers measure space and queue size from a Context, and the
 * instance versions pass the diagnostic itself as that Context.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.impl.SQLiteStfQueue;
import com.brinorio.log.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class StorageDiagnostic extends Diagnostic {

    public static final Logger log = Logger.get("StorageDiagnostic");

    private static final int SUCCESS = 200;
    private static final int ERROR_LOW_STORAGE = 201;
    private static final int ERROR_ATTACHMENTS_LARGE_QUEUE = 202;
    private static final int ERROR_SD_UNKNOWN = 203;
    private static final int ERROR_SD_REMOVED = 204;
    private static final int ERROR_SD_SHARED = 205;
    private static final int ERROR_SD_LOW_STORAGE = 206;
    private static final int ERROR_SD_BUSY = 207;
    private static final int ERROR_SD_FAILED_ACCESS = 208;

    // 5 MB of internal storage
    private static final long LOW_STORAGE_THRESHOLD = 5242880L;
    // 10 MB of queued uploads
    private static final long ATTACHMENTS_QUEUE_THRESHOLD = 10485760L;
    // 20 MB of external storage
    private static final long EXTERNAL_STORAGE_THRESHOLD = 20971520L;

    public StorageDiagnostic() {
        super("StorageDiagnostic");
    }

    @Override
    public DiagnosticsResult run() {
        publishProgress(R.string.diagnostics_storage_testing);

        DiagnosticsResult result;
        String sdState;

        // Internal space is checked before anything else; below 5,242,880 bytes the run stops
        // here, while exactly 5 MB passes.
        long freeSpace = getInternalFree();

        // sdState is assigned inside the first else-if condition and reused by the branches below
        // it. Any state not listed, such as unmounted or mounted read-only, ends in
        // ERROR_SD_UNKNOWN.
        if (freeSpace < LOW_STORAGE_THRESHOLD) {
            result = new DiagnosticsResult(this, ERROR_LOW_STORAGE,
                    formatFileSize(freeSpace));
        } else if ((sdState = Environment.getExternalStorageState())
                .equals(Environment.MEDIA_REMOVED)) {
            result = new DiagnosticsResult(this, ERROR_SD_REMOVED);
        } else if (sdState.equals(Environment.MEDIA_SHARED)) {
            result = new DiagnosticsResult(this,
                    ERROR_SD_SHARED);
        } else if (sdState.equals(Environment.MEDIA_CHECKING)) {
            result = new DiagnosticsResult(this, ERROR_SD_BUSY);
        } else if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            long queueSize = getTotalQueueSize();
            // This check uses >= while the free-space checks use <, so a queue of exactly
            // 10,485,760 bytes already fails.
            if (queueSize >= ATTACHMENTS_QUEUE_THRESHOLD) {
                result = new DiagnosticsResult(this,
                        ERROR_ATTACHMENTS_LARGE_QUEUE, formatFileSize(queueSize));
            } else {
                long externalSpace;
                try {
                    // Free space is measured on the volume holding the attachment queue directory.
                    // If that directory is null, getFreeMemory gives 0, which is below the
                    // threshold and reports low SD storage.
                    externalSpace = getExternalFree();
                    if (externalSpace < EXTERNAL_STORAGE_THRESHOLD) {
                        return new DiagnosticsResult(this,
                                ERROR_SD_LOW_STORAGE, formatFileSize(externalSpace));
                    }
                } catch (IOException e) {
                    // An IOException while locating the queue directory returns
                    // ERROR_SD_FAILED_ACCESS at once; like the low-space return above, it bypasses
                    // the final result.
                    return new DiagnosticsResult(this,
                            ERROR_SD_FAILED_ACCESS);
                }

                String queueSizeStr;
                // An empty queue is shown with the R.string.empty text rather than a formatted
                // zero size.
                if (queueSize == 0) {
                    queueSizeStr = getContext().getString(R.string.empty);
                } else {
                    queueSizeStr = formatFileSize(queueSize);
                }
                result = new DiagnosticsResult(this, SUCCESS, 
                       formatFileSize(freeSpace), queueSizeStr);
            }
        } else {
            log.info("SD card not available: " + sdState);
            result = new DiagnosticsResult(this, ERROR_SD_UNKNOWN);
        }

        return result;
    }

    @Override
    public String getErrorDescription(Context context, int errorCode,
            Object... args) {
        switch (errorCode) {
        case ERROR_LOW_STORAGE:
            return context.getString(R.string.diagnostics_storage_too_little_space,
                    args);
        case ERROR_SD_REMOVED:
            return context.getString(R.string.diagnostics_storage_sd_removed, args);
        case ERROR_SD_SHARED:
            return context.getString(R.string.diagnostics_storage_sd_shared, args);
        case ERROR_SD_BUSY:
            return context.getString(R.string.diagnostics_storage_sd_busy, args);
        case ERROR_SD_FAILED_ACCESS:
            return context.getString(R.string.diagnostics_storage_sd_failed_access, args);
        case ERROR_SD_UNKNOWN:
            return context.getString(R.string.diagnostics_storage_sd_unknown, args);
        case ERROR_ATTACHMENTS_LARGE_QUEUE:
            return context.getString(R.string.diagnostics_storage_large_upload_queue,
                    args);
        case ERROR_SD_LOW_STORAGE:
            return context.getString(R.string.diagnostics_storage_sd_too_little_space,
                    args);
        case SUCCESS:
            // Unlike the other diagnostics, success here has a message, built with the free space
            // and queue size passed as args.
            return context.getString(R.string.diagnostics_storage_enough_space, args);
        default:
            return context.getString(R.string.diagnostics_unknown_error);
        }
    }

    private String formatFileSize(long fileSize) {
        return Formatter.formatShortFileSize(getContext(), fileSize);
    }

    private long getInternalFree() {
        File path = Environment.getDataDirectory();
        return getFreeMemory(path);
    }

    private long getExternalFree() throws IOException {
        File path = new AttachmentQueue(this).getQueueDir();
        return getFreeMemory(path);
    }

    /**
     * Adds the Stf queue's byteSize to the size of the attachment queue directory, and logs both
     * parts at trace level.
     */
    public static long getTotalQueueSize(Context context) {
        log.trace("Getting S&F queue size");
        SQLiteStfQueue queue = Env.getStfQueue(context);
        long stfQueueSize = queue.byteSize();

        long attachmentQueueSize = getAttachmentQueueSize(context);
        log.trace("S&F queue is "
            + Formatter.formatFileSize(context, stfQueueSize) + " + "
            + Formatter.formatFileSize(context, attachmentQueueSize));

        return stfQueueSize + attachmentQueueSize;
    }

    /**
     * Free bytes are block size times available blocks, computed in long. For example, 1280 blocks
     * of 4096 bytes give 5,242,880, exactly the internal threshold. A null path gives 0.
     */
    public static long getFreeMemory(File path) {
        if (path == null) {
            return 0;
        }

        log.trace("Getting free memory on " + path.getPath());
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    private long getTotalQueueSize() {
        return getTotalQueueSize(this);
    }

    /**
     * Any exception while locating or measuring the directory is dropped and counts as 0, as does
     * a null directory. Such a failure only lowers the total that the queue check sees.
     */
    public static long getAttachmentQueueSize(Context context) {
        long attachmentQueueSize = 0L; 
        try {
            File queueDir = new AttachmentQueue(context).getQueueDir();
            if (queueDir != null) {
                attachmentQueueSize = FileUtils.sizeOfDirectory(queueDir);
            }
        } catch (Exception e) {
        }
        return attachmentQueueSize;
    }

}
