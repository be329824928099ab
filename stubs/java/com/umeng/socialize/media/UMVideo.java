// Stand-in for the Umeng share SDK's UMVideo, written for this app: remembers URL and title.
package com.umeng.socialize.media;

public class UMVideo {
    private final String url;
    private String title;

    public UMVideo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
