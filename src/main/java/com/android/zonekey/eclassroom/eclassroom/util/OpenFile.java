/*
 * Builds ACTION_VIEW Intents that ask another app to open a local file, each wrapper passing a
 * fixed MIME type to getFileIntent; getTextFile can instead point at a URI string.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 生成用其他应用打开本地文件的 Intent
 */
public class OpenFile {

    public static Intent getImageFile(String path) {
        return getFileIntent(path, "image/*");
    }

    public static Intent getVideoFile(String path) {
        return getFileIntent(path, "video/*");
    }

    public static Intent getPDFFile(String path) {
        return getFileIntent(path, "application/pdf");
    }

    public static Intent getDocFile(String path) {
        return getFileIntent(path, "application/msword");
    }

    public static Intent getDocxFile(String path) {
        return getFileIntent(path, "application/msword");
    }

    public static Intent getExcelFile(String path) {
        return getFileIntent(path, "application/vnd.ms-excel");
    }

    public static Intent getExcelsFile(String path) {
        return getFileIntent(path, "application/vnd.ms-excel");
    }

    public static Intent getPPTFile(String path) {
        return getFileIntent(path, "application/vnd.ms-powerpoint");
    }

    public static Intent getPPTXFile(String path) {
        return getFileIntent(path, "application/vnd.ms-powerpoint");
    }

    /**
     * @param isUri true 时 path 是一个 uri 字符串，否则是本地文件路径
     */
    public static Intent getTextFile(String path, boolean isUri) {
        Intent intent = getFileIntent(path, "text/plain");
        // When isUri is true the file URI set by getFileIntent is replaced by Uri.parse(path),
        // keeping the text/plain type.
        if (isUri) {
            intent.setDataAndType(Uri.parse(path), "text/plain");
        }
        return intent;
    }

    private static Intent getFileIntent(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the Intent be started from a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), type);
        return intent;
    }
}
