/*
 * Holds stream addresses for several camera views, a watch count, a collect flag and a nested
 * introduction block.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class VideoStreamBean {

    public String blackboard;
    public String VGA;
    public String film;
    public String teacherfull;
    public String full;
    public String students;
    public String studentfull;
    public String watchwatchnum;
    public String collectflag;
    /**
     * The field and its type share the name classIntroduce, which Java allows because fields and
     * types live in separate namespaces.
     */
    public classIntroduce classIntroduce;

    public class classIntroduce {

        public String imageurl;
        public String username;
        public String introduce;
        public String resourcename;
    }

    /**
     * A separate field from VGA; Java names are case-sensitive, so the two hold values
     * independently.
     */
    public String vga;
    public String teacher;
    public String student;

}
