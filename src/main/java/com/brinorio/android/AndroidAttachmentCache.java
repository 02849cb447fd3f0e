package com.brinorio.android;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

/**
 * Attachments kept on the device as files named <id>.<ext> in the app's cache folder. Pictures
 * taken on the device are written here; others are downloaded from the server when first asked
 * for.
 */
public class AndroidAttachmentCache {
    private static final Logger log = Logger.get("AndroidAttachmentCache");

    /** cleanCache removes the oldest files while the cache holds more than this. */
    private static final long MAX_CACHE_SIZE = 20 * 1024 * 1024L;

    private final Context context;

    public AndroidAttachmentCache(Context context) {
        this.context = context;
    }

    private File getCacheDir() {
        File dir = new File(context.getCacheDir(), "attachments");
        dir.mkdirs();
        return dir;
    }

    /** Where the attachment is cached; the file may not exist yet. */
    public File getCachedAttachment(UUID id, String ext) {
        return new File(getCacheDir(), id + "." + ext);
    }

    /** A loader giving the cached file, downloaded first when it is not cached. */
    public Loader<AttachmentResult> loaderFor(UUID id, String ext) {
        return new AttachmentLoader(context, this, id, ext);
    }

    private File download(UUID id, String ext) throws IOException {
        File file = getCachedAttachment(id, ext);
        if (!file.exists()) {
            RemoteService remote = Env.getRemote(context);
            if (remote == null) {
                throw new IOException("Not enrolled");
            }
            log.info("Downloading attachment " + id);
            // Written under another name first, so a failed download leaves no partial file
            File partial = new File(file.getPath() + ".part");
            FileUtils.copyInputStreamToFile(remote.downloadAttachment(id), partial);
            if (!partial.renameTo(file)) {
                throw new IOException("Cannot cache " + file);
            }
        }
        return file;
    }

    /**
     * Removes the least recently written files while the cache holds more than MAX_CACHE_SIZE.
     * The newest file is always kept.
     */
    public void cleanCache() {
        File[] files = getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        for (int i = 0; i < files.length - 1 && size > MAX_CACHE_SIZE; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    /** The outcome of a load: the file, or the exception that stopped it. */
    public static class AttachmentResult {
        private final File file;
        private final Exception exception;

        private AttachmentResult(File file, Exception exception) {
            this.file = file;
            this.exception = exception;
        }

        public File getFile() {
            return file;
        }

        public Exception getException() {
            return exception;
        }
    }

    private static class AttachmentLoader extends AsyncTaskLoader<AttachmentResult> {
        private final AndroidAttachmentCache cache;
        private final UUID id;
        private final String ext;
        private AttachmentResult result;

        private AttachmentLoader(Context context, AndroidAttachmentCache cache, UUID id, String ext) {
            super(context);
            this.cache = cache;
            this.id = id;
            this.ext = ext;
        }

        @Override
        protected void onStartLoading() {
            if (result != null) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }

        @Override
        public AttachmentResult loadInBackground() {
            try {
                return new AttachmentResult(cache.download(id, ext), null);
            } catch (IOException e) {
                return new AttachmentResult(null, e);
            }
        }

        @Override
        public void deliverResult(AttachmentResult data) {
            result = data;
            super.deliverResult(data);
        }
    }
}
