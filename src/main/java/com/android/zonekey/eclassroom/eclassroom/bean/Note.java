/*
 * Holds one note. An int id sits beside string fields for resource, content, user and video time.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class Note {

    public int id;
    public String resourceid;// 课程id
    public String content;// 笔记内容
    public String userid;// 用户id
    /**
     * Kept as text, so sorting notes by time means parsing this value.
     */
    public String videotime;// 笔记时间（如"00:00:20"）

}
