package com.brinorio.android;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

/**
 * Attachments waiting to be uploaded, kept as files named <id>.<type> in a folder of the
 * account's external storage and uploaded oldest first.
 */
public class AttachmentQueue {
    private static final Logger log = Logger.get("AttachmentQueue");

    private final Context context;

    public AttachmentQueue(Context context) {
        this.context = context;
    }

    /** The queue folder, created when missing. */
    public File getQueueDir() throws IOException {
        return StoragePath.getExternalAccountStorageDir(context, "AttachmentQueue");
    }

    /**
     * Queues a copy of the file, replacing one queued earlier with the same id. The type is the
     * file extension, e.g. "jpg".
     */
    public void enqueueAttachment(UUID id, File file, String type) throws IOException {
        File dir = getQueueDir();
        // Written under a hidden name first, so uploadNext never sees a half-copied file
        File partial = new File(dir, "." + id + "." + type);
        FileUtils.copyFile(file, partial, false);
        File queued = new File(dir, id + "." + type);
        if (!partial.renameTo(queued)) {
            throw new IOException("Cannot queue " + queued);
        }
        log.info("Queued attachment " + id);
    }

    public boolean hasNext() throws IOException {
        return oldest() != null;
    }

    /**
     * Uploads the oldest attachment and removes it once the server has it. Does nothing when the
     * queue is empty.
     */
    public void uploadNext(RemoteService remote) throws IOException {
        File file = oldest();
        if (file == null) {
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        UUID id = UUID.from(name.substring(0, dot));
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        remote.uploadAttachment(id, file, contentType);
        file.delete();
        log.info("Uploaded attachment " + id);
    }

    private File oldest() throws IOException {
        File[] files = getQueueDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !file.getName().startsWith(".");
            }
        });
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byAge = Long.compare(a.lastModified(), b.lastModified());
                return byAge != 0 ? byAge : a.getName().compareTo(b.getName());
            }
        });
        return files[0];
    }
}
