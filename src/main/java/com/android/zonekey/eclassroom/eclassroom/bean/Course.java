package com.android.zonekey.eclassroom.eclassroom.bean;

/**
 * 课程列表子项bean
 *
 */
public class Course {

    //id
    public int id;
    // 课程名称
    public String name;
    // 科目
    public String classname;
    // 教师
    public String teacher;
    // 创建日期
    public String createdate;
    // 开始时间
    public long start;
    // 停止时间
    public long date;
    // 0直播,1录播
    public String flag;
    // 0录播;1精华；2全程
    public String resouceFlag;
    // 播放资源Id
    public String resourceid;
    // 当前时间
    public long current;
    // 取消预约
    public int leaving;
    //观看人数
    public int watchs;
    //资源类型
    public String nametype;
    //评论数目
    public int comments;
    //查看数目
    public String viewNum;
    // 直播 0等待直播; 1直播中;2直播结束;
    public int status;

    // 直播状态(等待直播直播 直播中 直播结束)
    public String status_str;
    // 录播开始时间
    public String start_str;
    // 录播结束时间
    public String date_str;
    // 状态信息
    public String leaving_str;
}
