// Stand-in for the Umeng share SDK's platform handler base class, written for this app:
// addToSocialSDK registers the handler's platform. App ids and keys are accepted as they are.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
    protected final String appId;
    protected final String appKey;

    protected UMSsoHandler(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public abstract SHARE_MEDIA getPlatform();

    public void addToSocialSDK() {
        SocializeConfig.addHandlerPlatform(getPlatform());
    }
}
