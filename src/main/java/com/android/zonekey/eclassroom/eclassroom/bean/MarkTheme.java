/*
 * Holds an id, a name and assess text, all as strings.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

/**
 * 评价主题
 */
public class MarkTheme {

    public String id;
    public String name;
    public String assess;

}
