/*
 * Holds a school's code, parent code, name, info and URL, and is Serializable so it can be written
 * to object streams.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.io.Serializable;

public class School implements Serializable{

    public String parentCode;
    public String name;
    public String info;
    public String url;
    public String code;

}
