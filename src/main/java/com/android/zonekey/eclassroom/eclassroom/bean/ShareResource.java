package com.android.zonekey.eclassroom.eclassroom.bean;

public class ShareResource {

    public int ID;
    public String resourceID; // 主键ID
    public String name;  // 资源名称
    public String creator;  // 创建人
    public String grade; // 年级
    public String subject; // 学科
    public String type;  // 资源类型
    public String videoUrl; // 视频路径
    public String imgUrl; // 图片地址
    public String createDate; // 创建日期
    public int downNum; // 下载次数
    public String nameType;

}
