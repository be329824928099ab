/*
 * Stores bitmaps as PNG files named by the MD5 of their key and evicts least recently used files
 * once their total size exceeds a byte limit. mEntries tracks each file's size in access order and
 * mCacheSize holds their sum; every method that adds or removes an entry adjusts both, and
 * trimToSize deletes from the eldest end. Existing files are reloaded ordered by modification
 * time, and get refreshes that time, so recency carries over to the next instance. put, get and
 * clearCache are synchronized on the instance.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 磁盘图片缓存：每张图片存为目录下的一个文件，总大小超过上限时删除最久未使用的文件。
 */
public class DiskLruCache {

    private static final String CACHE_PREFIX = "cache_";

    private final File mCacheDir;
    private final long mMaxBytes;
    private long mCacheSize;
    // 文件名 -> 文件大小，按访问顺序排列，最久未使用的在最前面
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<>(32, 0.75f, true);

    /**
     * 打开缓存目录，目录不存在时创建；目录不可写时返回 null。
     */
    public static DiskLruCache openCache(Context context, File cacheDir, int maxBytes) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Returns null when the directory could not be created or is not writable, so callers must
        // handle a missing cache.
        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskLruCache(cacheDir, maxBytes);
        }
        return null;
    }

    private DiskLruCache(File cacheDir, long maxBytes) {
        mCacheDir = cacheDir;
        mMaxBytes = maxBytes;
        // 恢复上次留下的缓存文件，按修改时间排出使用顺序
        File[] files = cacheDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Ascending modification time puts the oldest file into the map first, making
                    // it the first one trimToSize evicts.
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                // Only regular files with the cache_ prefix are tracked; other files in the
                // directory are never counted or deleted.
                if (file.isFile() && file.getName().startsWith(CACHE_PREFIX)) {
                    mEntries.put(file.getName(), file.length());
                    mCacheSize += file.length();
                }
            }
        }
        // Trims at once when the reloaded files already exceed maxBytes.
        trimToSize();
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        String name = fileName(key);
        File file = new File(mCacheDir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return;
        } finally {
            close(out);
        }
        // Replacing a key subtracts the old file's size before adding the new one, so mCacheSize
        // counts each file once. If one image alone is larger than mMaxBytes, trimToSize evicts
        // every entry including this one, e.g. a 100-byte limit and a 150-byte file leave the
        // cache empty.
        Long old = mEntries.put(name, file.length());
        if (old != null) {
            mCacheSize -= old;
        }
        mCacheSize += file.length();
        trimToSize();
    }

    public synchronized Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        String name = fileName(key);
        File file = new File(mCacheDir, name);
        if (!file.exists()) {
            Long old = mEntries.remove(name);
            if (old != null) {
                mCacheSize -= old;
            }
            return null;
        }
        // 读取即视为使用：移到队尾，并更新修改时间以便下次启动时保持顺序
        if (mEntries.get(name) == null) {
            mEntries.put(name, file.length());
            mCacheSize += file.length();
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * 删除所有缓存文件
     */
    public synchronized void clearCache() {
        for (String name : mEntries.keySet()) {
            new File(mCacheDir, name).delete();
        }
        mEntries.clear();
        mCacheSize = 0;
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> iterator = mEntries.entrySet().iterator();
        while (mCacheSize > mMaxBytes && iterator.hasNext()) {
            Map.Entry<String, Long> eldest = iterator.next();
            new File(mCacheDir, eldest.getKey()).delete();
            mCacheSize -= eldest.getValue();
            iterator.remove();
        }
    }

    /**
     * key 可能含有 "/" 等字符，用其 MD5 作文件名
     */
    private static String fileName(String key) {
        try {
            // Each digest byte becomes two hex digits, e.g. byte -1 masks to 255 and prints "ff",
            // giving "cache_" plus 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(CACHE_PREFIX);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return CACHE_PREFIX + Integer.toHexString(key.hashCode());
        }
    }

    private static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
