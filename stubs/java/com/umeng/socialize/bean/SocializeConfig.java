// Stand-in for the Umeng share SDK's SocializeConfig, written for this app: the platforms chosen
// with setPlatforms, and (shared by all services) the platforms whose handlers were added with
// addToSocialSDK.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
    private static final List<SHARE_MEDIA> handlerPlatforms = new ArrayList<>();
    private final List<SHARE_MEDIA> platforms = new ArrayList<>();

    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms.clear();
        this.platforms.addAll(Arrays.asList(platforms));
    }

    /** Test-facing: the platforms last given to setPlatforms. */
    public List<SHARE_MEDIA> getPlatforms() {
        return new ArrayList<>(platforms);
    }

    /** Called by the handlers' addToSocialSDK; each platform is kept once. */
    public static synchronized void addHandlerPlatform(SHARE_MEDIA platform) {
        if (!handlerPlatforms.contains(platform)) {
            handlerPlatforms.add(platform);
        }
    }

    /** Test-facing: the platforms whose handlers were added. */
    public static synchronized List<SHARE_MEDIA> getHandlerPlatforms() {
        return new ArrayList<>(handlerPlatforms);
    }
}
