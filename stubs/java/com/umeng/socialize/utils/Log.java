// Stand-in for the Umeng share SDK's Log switch, written for this app.
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = false;
}
