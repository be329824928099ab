/*
 * Holds a comment list response: context fields and a total count, plus Data entries whose nodes
 * hold replies of the same type.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.LinkedList;
import java.util.List;

public class CommentBean {

    public String code;
    public String createusername;
    public String localCode;
    public String person;
    public String school;
    public int total;
    public String fromcode;
    /**
     * Not initialised, so it stays null until it is assigned.
     */
    public List<Data> data;

    public class Data {
        /**
         * Starts empty, so a leaf entry has an empty reply list, not null.
         */
        public List<Data> nodes = new LinkedList<>();// 评论回复
        public String content;
        public String createdate;
        public String createuser;
        public  int id;
        public String name;
        public String parentid;
        public String pictureURL;
        public String resourceid;
        public String score;
        public String type;
    }
}
