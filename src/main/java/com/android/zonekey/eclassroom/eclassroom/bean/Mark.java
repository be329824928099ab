/*
 * Plain holder for one mark entry: id, key, score, value, and its parent's id and name.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class Mark {

    public String id;
    public String key;
    public String score;
    public String value;
    public String parentId;
    public String parentName;
}
