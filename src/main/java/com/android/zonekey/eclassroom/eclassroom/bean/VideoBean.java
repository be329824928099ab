/*
 * Holds a response with two sections. guankan lists entries with ids, names and long time values;
 * dianbo carries a total and success flag as strings plus a list of recorded items.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.ArrayList;

public class VideoBean {

    public GuanKan guankan;
    public DianBo dianbo;

    public class GuanKan {

        public ArrayList<Data> data;

        public class Data {

            public int id;
            public String subject;
            /**
             * Times here are longs, while DianBo.Data keeps its timelength as a string.
             */
            public long createdate;
            public String resourceid;
            public String resourcename;
            public long currenttime;
            public String visitor;
            public long playtime;
            public long starttime;
            public String type;
            public String username;
            public long sytime;
        }
    }

    public class DianBo {

        /**
         * Both are strings here, unlike LiveBean's int total, so they must be parsed before
         * arithmetic or boolean checks.
         */
        public String total;
        public String isSuccess;
        public ArrayList<Data> data;

        public class Data {

            public String resourcename;
            public String classname;
            public String timelength;
            public String uploadPic;
            public String name;
            public int watchwatchnum;
            public String floder;
            public int num;
            public String transPath;
            public String subject;
        }
    }
}
