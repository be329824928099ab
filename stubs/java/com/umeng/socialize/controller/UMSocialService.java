// Stand-in for the Umeng share SDK's UMSocialService, written for this app: keeps the share
// content per platform, and openShare shows a plain AlertDialog listing the chosen platforms
// (setPlatforms, or else the added handlers) with the title, text and target URL for each.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<>(SHARE_MEDIA.class);
    private BaseShareContent lastShareContent;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    /** Test-facing: the descriptor given to UMServiceFactory. */
    public String getDescriptor() {
        return descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
        lastShareContent = content;
    }

    /** Test-facing: the content last set for the platform, or null. */
    public BaseShareContent getShareContent(SHARE_MEDIA platform) {
        return contents.get(platform);
    }

    /** Test-facing: the content last given to setShareMedia, or null. */
    public BaseShareContent getLastShareContent() {
        return lastShareContent;
    }

    /** Test-facing: the platforms openShare lists. */
    public List<SHARE_MEDIA> getSharePlatforms() {
        List<SHARE_MEDIA> chosen = config.getPlatforms();
        return chosen.isEmpty() ? SocializeConfig.getHandlerPlatforms() : chosen;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        StringBuilder text = new StringBuilder();
        for (SHARE_MEDIA platform : getSharePlatforms()) {
            text.append(platform);
            BaseShareContent c = contents.get(platform);
            if (c != null) {
                text.append(": ").append(c.getTitle()).append("\n").append(c.getShareContent())
                        .append("\n").append(c.getTargetUrl());
            }
            text.append("\n\n");
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享")
                .setMessage(text.toString().trim())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
