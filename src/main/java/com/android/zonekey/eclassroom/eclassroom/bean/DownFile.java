/*
 * Plain holder for one downloadable file, with every field, including the download count, kept as
 * a string.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

public class DownFile {

    public String id;
    public String fileName;
    public String fileDate;
    public String author;
    public String downTimes;
    public String filePath;
    public String fileType;
    public String fileImg;

}
