// Stand-in for the Umeng share SDK's SHARE_MEDIA, written for this app: the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA { QQ, QZONE, WEIXIN, WEIXIN_CIRCLE }
