package com.brinorio.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Images from the files of an app definition (such as menu icons), decoded once and kept. Only
 * the cache of the application asked for last is kept.
 */
public class ApplicationBitmapCache {
    private static final Logger log = Logger.get("ApplicationBitmapCache");

    private static ApplicationBitmapCache current;

    private final Application application;
    private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    private ApplicationBitmapCache(Application application) {
        this.application = application;
    }

    public static synchronized ApplicationBitmapCache cacheFor(Application application) {
        if (current == null || current.application != application) {
            current = new ApplicationBitmapCache(application);
        }
        return current;
    }

    /** The image in the application's file of this name, or null when it cannot be decoded. */
    public synchronized Bitmap getBitmap(String name) {
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(application.getFile(name).getPath());
            if (bitmap == null) {
                log.warn("Cannot decode image " + name);
            } else {
                bitmaps.put(name, bitmap);
            }
        }
        return bitmap;
    }
}
