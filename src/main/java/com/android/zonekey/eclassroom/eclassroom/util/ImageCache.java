/*
 * Stores and reads bitmaps in a disk LRU cache kept in a "zonekey" folder on external storage,
 * capped at a fixed size and keyed by each key's toString value.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class ImageCache {
    private DiskLruCache lruCache;

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes, or 10 MiB.
     */
    private int DISK_CACHE_SIZE = 1024 * 1024 * 10;

    private Context context;

    public ImageCache(Context context) {

        this.context = context;
        File file = Environment.getExternalStorageDirectory();
        String path = file.getAbsolutePath() + "/zonekey";
        Logger.e(null, "path is" + path);

        lruCache = DiskLruCache.openCache(context, new File(path),
                DISK_CACHE_SIZE);

    }

    public void put(Object key, Bitmap value) {
        // Keys with equal toString share one entry, so Integer 5 and "5" overwrite each other.
        lruCache.put(key.toString(), value);
    }

    public Bitmap get(Object key) {
        return lruCache.get(key.toString());
    }

    public void clear() {
        lruCache.clearCache();
    }
}
