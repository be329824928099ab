package com.android.zonekey.eclassroom.eclassroom.bean;

/**
 * 新接口 直播与点播的课程实体对象
 * <p>
 */
public class Course_New {

    public String name;//课程名称
    public String id;
    public String className;//课堂名称
    public String status;//预告 即将开始 直播中 直播结束
    public String watchNum;//观看人数
    public String commentNum;//评论人数
    public String date;//时间
    public String imgUrl;
    public String creator;//教师
    public String currentTime;
    public String startTime;
    public String endTime;
    public String localCode;
    public String fromCode;
    public String liveType;//  0 直播 1点播

}
