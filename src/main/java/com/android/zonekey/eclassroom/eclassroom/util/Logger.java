/*
 * Logs at error level through android.util.Log, using the tag "eclassroom" when the caller passes
 * null.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    private static final String TAG = "eclassroom";

    public static void e(String tag, String msg) {
        // 没有给 tag 时用默认值
        Log.e(tag == null ? TAG : tag, msg);
    }
}
