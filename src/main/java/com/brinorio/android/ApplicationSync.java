/*
 * Fetches the application definition from the server's app.json, sending the tag of the current
 * download so the reply can say whether a newer one exists. A reply with a new tag lists each file
 * by name with Base64 content. These files are written to a <tag>.download folder and moved to the
 * <tag> folder, and then the tag is recorded in the applications folder's latest file.
 */
package com.brinorio.android;

import android.content.Context;
import android.util.Base64;

import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.log.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Downloads the device's application definition from the server when the server has a newer
 * one, into the folder Env loads applications from.
 */
public class ApplicationSync {
    private static final Logger log = Logger.get("ApplicationSync");
    private final AndroidRemoteService remote;

    public ApplicationSync(AndroidRemoteService remote) {
        this.remote = remote;
    }

    /** True when a new application was downloaded; a failure is logged and gives false. */
    @SuppressWarnings("unchecked")
    public boolean syncApplication() {
        Context context = remote.getContext();
        try {
            String current = Env.getLatestTag(context);
            Map<String, Object> reply = remote.callJSON(
                    current == null ? "app.json" : "app.json?tag=" + URLEncoder.encode(current, "UTF-8"), null);
            String tag = (String) reply.get("tag");
            Map<String, Object> files = (Map<String, Object>) reply.get("files");
            // A missing tag, the same tag as now, or an empty file list means there is nothing new
            // to install.
            if (tag == null || tag.equals(current) || files == null || files.isEmpty()) {
                return false;
            }
            File apps = Env.getApplicationsFolder(context);
            File download = new File(apps, tag + ".download");
            // Clears anything a failed earlier run may have left, so stale files do not mix into
            // this download.
            FileUtils.deleteQuietly(download);
            for (Map.Entry<String, Object> file : files.entrySet()) {
                FileUtils.writeByteArrayToFile(new File(download, file.getKey()),
                        Base64.decode((String) file.getValue(), Base64.DEFAULT));
            }
            File folder = new File(apps, tag);
            FileUtils.deleteQuietly(folder);
            FileUtils.moveDirectory(download, folder);
            // This is written only after the folder is complete and in place.
            FileUtils.writeStringToFile(new File(apps, "latest"), tag, "UTF-8");
            log.info("Downloaded application " + reply.get("name") + " version " + tag);
            return true;
        } catch (Exception e) {
            log.error("Application download failed", e);
            return false;
        }
    }
}
