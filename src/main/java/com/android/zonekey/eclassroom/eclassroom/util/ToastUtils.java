/*
 * Shows a toast with the given message at once, short or long; each call builds a new Toast from
 * the given context.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast utils
 */
public class ToastUtils {

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
