/*
 * Plain pair of name and value strings.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class Option {

    public String name;
    public String value;

}
