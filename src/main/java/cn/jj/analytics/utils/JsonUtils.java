/*
 * Null-tolerant JSON helpers: string lookups that fall back to a default, conversion of a string
 * map to a JSONObject, and a key-by-key merge of one object into another. Parse and lookup errors
 * are swallowed and printed only when the static debug flag is set, except in copyAll, which
 * always prints them.
 */
package cn.jj.analytics.utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    
    /**
     * 是否打印调试信息
     */
    public static boolean debug = false;
    
    private static boolean isBlank(String string) {
        return string == null || string.equals("");
    }

    /**
     * Returns defaultValue for a null object, a null or empty name, or a missing key; non-string
     * values are coerced by getString, so 5 comes back as "5".
     */
    public static String getString(JSONObject json, String name,
            String defaultValue) {
        if (json == null || isBlank(name))
            return defaultValue;
        try {
            return json.getString(name);
        } catch (JSONException e) {
            if (debug)
                e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Blank or unparseable input gives defaultValue; each call parses the whole string again.
     */
    public static String getStringFromJson(String strJson, String name, String defaultValue) {
        if (isBlank(strJson))
            return defaultValue;
        try {
            JSONObject json = new JSONObject(strJson);
            return getString(json, name, defaultValue);
        } catch (JSONException e) {
            if (debug)
                e.printStackTrace();
        }
        return defaultValue;
    }
    
    /**
     * Null or empty maps give null rather than an empty object, so callers must check the result.
     */
    public static JSONObject mapToJson(Map<String, String> map) {
        if (null == map || map.isEmpty()) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : map.keySet()) {
                jsonObject.put(key, map.get(key));
            }
        } catch (JSONException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return jsonObject;    
    }
    
    /**
     * Values are put by key, so keys already in the target are overwritten: copying {a:1} into
     * {a:0,b:2} gives {a:1,b:2}. An error partway through leaves the keys copied so far in place.
     */
    public static void copyAll(JSONObject from, JSONObject to) {
        try {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                to.put(key, from.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
