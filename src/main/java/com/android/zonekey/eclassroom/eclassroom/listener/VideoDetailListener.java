/*
 * Contract for a video detail view that can be shown, queried and dismissed.
 */
package com.android.zonekey.eclassroom.eclassroom.listener;

public interface VideoDetailListener {
    void show();
    boolean isShowing();
    void dismiss();
}
