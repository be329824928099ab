/*
 * Process-wide static store for the signed-in user's profile fields, a login flag and HTTP cookie
 * state. Every member is static, so all code in the process sees one copy, which lasts until it is
 * reassigned or the process restarts. The string fields start as null and isLogin starts as false.
 */
package com.android.zonekey.eclassroom.eclassroom.bean;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class GlobalParams {

    //后台返回信息
    public static String sex;
    public static String domain;
    public static String name;
    public static String email;
    public static String phone;
    public static String password;
    public static String outDate;
    public static String pictureURL;
    public static String id;
    public static String deptid;
    public static String loginname;
    public static String deptName;
    public static String JSESSIONID;
    public static String reginCode;
    public static String roles;
    public static String usertype;
    public static String schoolCode;
    public static String schoolRegion;
    public static String schoolName;
    public static String adminFlag;
    public static String validateCode;
    public static String rememberMe;
    public static String remark;
    public static String checkedcode;
    public static String visitor;

    //登陆标志
    public static boolean isLogin = false;
    //网络连接器
    public static CookieStore cookieStore;
    /**
     * Kept beside cookieStore but separate from it; nothing here keeps the two in step, so code
     * that changes one must update the other itself.
     */
    public static List<Cookie> cookies;

}
