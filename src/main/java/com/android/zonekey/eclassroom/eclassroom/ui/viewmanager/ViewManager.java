/*
 * Holds the host activity for subclasses, which use it to find views and show toasts.
 */
package com.android.zonekey.eclassroom.eclassroom.ui.viewmanager;

import android.support.v7.app.AppCompatActivity;

/**
 * 显示某一个UI效果(基类)
 */
public abstract class ViewManager {
    protected AppCompatActivity activity;

    protected ViewManager(AppCompatActivity activity) {
        this.activity = activity;
    }
}
