/*
 * Callback that hands a selected item to its listener as one string.
 */
package com.android.zonekey.eclassroom.eclassroom.listener;

public interface ItemSelcetedlistener {
    void onItemSelected(String result);
}
