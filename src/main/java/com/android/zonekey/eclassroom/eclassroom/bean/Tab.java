/*
 * Plain holder for one tab entry: id, parent id, key, value and sort order as text.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class Tab {

    public String id;
    public String parentId;
    public String childKey;
    public String childValue;
    public String sort;

}
