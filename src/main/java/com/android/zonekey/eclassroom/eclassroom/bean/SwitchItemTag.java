/*
 * Five constants. Their order sets the ordinal() values, so reordering them changes any stored
 * ordinals.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public enum SwitchItemTag {

    LIVE, VIDEO, FAVORITE, ANOUNCE, USER

}
