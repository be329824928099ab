/*
 * Holds one comment. Its replies are kept as child Comment objects in nodes, so a thread forms a
 * tree.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.LinkedList;
import java.util.List;

public class Comment {

    public int id;
    public String content;
    public String createdate;
    public String createuser;
    public String parentid;
    public String pictureURL;
    public String resourceid;
    public String score;
    /**
     * Starts as an empty list, not null, so replies can be iterated or appended without a null
     * check.
     */
    public List<Comment> nodes = new LinkedList<Comment>();// 评论回复

}
