/*
 * Builds external-storage folders per account, as getExternalFilesDir/<account id or
 * default>/<name>, creating them on demand.
 */
package com.brinorio.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Folders on the device's external storage, one set per enrolled account.
 */
public class StoragePath {
    public static File getExternalAccountStorageDir(Context context, String name) throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            throw new IOException("External storage is not available");
        }
        String account = Env.getSettings(context).getAccountId();
        File dir = new File(new File(base, account == null ? "default" : account), name);
        // An existing directory skips mkdirs; if the folder can't be created, this throws instead
        // of returning a missing folder.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }
}
