/*
 * Keeps HTTP cookies in memory and mirrors them into a private SharedPreferences file. Each cookie
 * is keyed by name@domain; the constructor restores from the saved key list, skipping entries that
 * fail to decode, then drops expired cookies. addCookie, and any clearExpired call that removes
 * something, rewrite the whole file at once, and clear wipes both memory and file.
 */
package com.android.zonekey.eclassroom.eclassroom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存在 SharedPreferences 中的 CookieStore，进程重启后 cookie 仍然有效。
 * 每个 cookie 以 JSON 保存（name、value、domain、path、expiry），
 * 另有一项记录所有 cookie 的键，构造时据此恢复。
 */
public class PreferencesCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String COOKIE_NAME_STORE = "names";
    private static final String COOKIE_NAME_PREFIX = "cookie_";

    private final SharedPreferences mPrefs;
    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    public PreferencesCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        String names = mPrefs.getString(COOKIE_NAME_STORE, null);
        if (!TextUtils.isEmpty(names)) {
            for (String name : names.split(",")) {
                Cookie cookie = decode(mPrefs.getString(COOKIE_NAME_PREFIX + name, null));
                if (cookie != null) {
                    mCookies.put(name, cookie);
                }
            }
        }
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        // Key example: name "sid" and domain "d" give "sid@d"; a later cookie with the same name
        // and domain replaces the earlier one.
        String name = cookie.getName() + "@" + cookie.getDomain();
        // 已过期的 cookie 视为删除
        if (cookie.isExpired(new Date())) {
            mCookies.remove(name);
        } else {
            mCookies.put(name, cookie);
        }
        save();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate or change the list without touching the store.
        return new ArrayList<>(mCookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        Iterator<Cookie> iterator = mCookies.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isExpired(date)) {
                // Removing through the values iterator also removes the key from mCookies.
                iterator.remove();
                cleared = true;
            }
        }
        if (cleared) {
            save();
        }
        return cleared;
    }

    @Override
    public synchronized void clear() {
        mCookies.clear();
        mPrefs.edit().clear().commit();
    }

    /**
     * 把内存中的 cookie 全部写回 SharedPreferences
     */
    private void save() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Clearing first drops entries for cookies no longer in the map, since the key list and
        // entries are rewritten from scratch in one commit.
        editor.clear();
        editor.putString(COOKIE_NAME_STORE, TextUtils.join(",", mCookies.keySet()));
        for (Map.Entry<String, Cookie> entry : mCookies.entrySet()) {
            editor.putString(COOKIE_NAME_PREFIX + entry.getKey(), encode(entry.getValue()));
        }
        editor.commit();
    }

    private static String encode(Cookie cookie) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", cookie.getName());
            object.put("value", cookie.getValue());
            object.put("domain", cookie.getDomain());
            object.put("path", cookie.getPath());
            // 会话 cookie 没有过期时间，记为 0
            object.put("expiry", cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private static Cookie decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(text);
            // name is required, so a stored entry without it fails to decode; the other fields
            // fall back to null.
            BasicClientCookie cookie = new BasicClientCookie(object.getString("name"),
                    object.optString("value", null));
            cookie.setDomain(object.optString("domain", null));
            cookie.setPath(object.optString("path", null));
            long expiry = object.optLong("expiry", 0);
            // Only a positive expiry sets a date; 0, written for session cookies, restores a
            // cookie with no expiry date.
            if (expiry > 0) {
                cookie.setExpiryDate(new Date(expiry));
            }
            return cookie;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
