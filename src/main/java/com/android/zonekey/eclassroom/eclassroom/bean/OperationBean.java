/*
 * Same three string fields as AddFavorite: id, operation and content.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class OperationBean {

    /**
     * 最新播出
     */
    public String id;
    public String operation;
    public String content;

}
