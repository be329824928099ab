/*
 * Plain holder for an id, an operation string and content text.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class AddFavorite {

    public String id;
    public String operation;
    public String content;

}
