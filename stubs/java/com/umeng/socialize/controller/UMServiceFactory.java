// Stand-in for the Umeng share SDK's UMServiceFactory, written for this app: one UMSocialService
// per descriptor.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {
    private static final Map<String, UMSocialService> services = new HashMap<>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        return services.computeIfAbsent(descriptor, UMSocialService::new);
    }
}
