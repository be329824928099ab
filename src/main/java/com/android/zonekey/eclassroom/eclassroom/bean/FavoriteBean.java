/*
 * Holds a favourites list response: a total count and one Data entry for each favourite, with
 * course, creator, file and playback details.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.ArrayList;

/**
 * 收藏列表实体对象
 */
public class FavoriteBean {

    public int total;
    /**
     * Stays null until assigned. Data is a non-static inner class, so each new Data needs an
     * enclosing FavoriteBean instance.
     */
    public ArrayList<Data> data;

    public class Data {
        public int commentNum;
        public int id;
        public String picture;
        public String name;//课程名称
        public String username;//创建者
        public String deptName;//单位名称
        public String courseName;//课堂名称
        public String createdate;//创建时间
        public String loginname;
        public String floder;
        public String nametype;
        public String resouceFlag;
        public String curriculumid;
        /**
         * Duration and playtime are ints, while watchtime and viewNum are strings, so mixing them
         * needs parsing.
         */
        public int duration;
        public String path;
        public int playtime;
        public String watchtime;
        public String viewNum;
        public String resourceid;

    }

}
