/*
 * Holds a response with two sections: guankan, whose Data class declares no fields, and zhibo,
 * which carries a success flag, a total and a list of course entries.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.ArrayList;

public class LiveBean {

    public GuanKan guankan;
    public ZhiBo zhibo;

    public class GuanKan {

        public ArrayList<Data> data;

        /**
         * Declares no fields, so entries in this list carry no values.
         */
        public class Data {
        }
    }

    public class ZhiBo {

        /**
         * A string, not a boolean, so checks must compare it as text.
         */
        public String isSuccess;
        public int total;
        public ArrayList<Data> data;

        public class Data {

            public String username;
            public String endtime;
            public int num;
            public String id;
            public String subject;
            public String classname;
            public String status;
            public String starttime;
            /**
             * Long counterparts sit beside the string endtime and starttime fields; both forms are
             * kept as separate fields.
             */
            public long endtime1;
            public int watchwatchnum;
            public int ybfsj;
            public int classnum;
            public long starttime1;
            public String date;
            public String imageurl;
            public long currenttime;
        }
    }
}
