/*
 * Plain holder for a resource's introduction text, plus its subject, grade, name, type, school and
 * author.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class Introduce {

    public String introduce;
    public String subject;
    public String grade;
    public String name;
    public String type;
    public String school;
    public String author;

}
