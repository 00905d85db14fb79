/*
 * Opens one named preferences file in private mode and keeps it in a static field. All the static
 * getters and putters then use whichever file the latest getInstance call opened, so getInstance
 * must run before any of them. The returned instance holds no state of its own.
 */
package com.mellevex.east2westsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * One preferences file, opened by getInstance, for the static calls.
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil sInstance;
    private static SharedPreferences sPreferences;

    public static synchronized SharedPreferencesUtil getInstance(Context context, String name) {
        // The file is reassigned on every call, even when the instance already exists, so
        // switching names switches the file for every later static call.
        sPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtil();
        }
        return sInstance;
    }

    /** The stored value, of the default's type. */
    public static Object getData(String key, Object defValue) {
        // The type is chosen from the default's runtime class. Any other default, null included,
        // goes to getString, so a null default yields null for a missing key.
        if (defValue instanceof Integer) {
            return sPreferences.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sPreferences.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return sPreferences.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return sPreferences.getLong(key, (Long) defValue);
        }
        return sPreferences.getString(key, (String) defValue);
    }

    public static void putData(String key, Object value) {
        SharedPreferences.Editor editor = sPreferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply writes in the background; the in-memory value is readable at once.
        editor.apply();
    }

    /** The map stored under key as JSON; empty when there is none. */
    public static <V> Map<String, V> getHashMapData(String key, Class<V> clsV) {
        String json = sPreferences.getString(key, "");
        Map<String, V> map = json.isEmpty() ? null
                : new Gson().<Map<String, V>>fromJson(json, TypeToken.getParameterized(HashMap.class, String.class, clsV).getType());
        return map == null ? new HashMap<String, V>() : map;
    }

    public static <V> void putHashMapData(String key, Map<String, V> map) {
        // The whole map is stored again as one JSON string, replacing what was there.
        sPreferences.edit().putString(key, new Gson().toJson(map)).apply();
    }
}
