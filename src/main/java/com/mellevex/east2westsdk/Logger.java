package com.mellevex.east2westsdk;

import android.util.Log;

/**
 * The SDK's log, under one tag. The boolean marks a line that is always worth reading.
 */
public class Logger {
    private static final String TAG = "East2WestSDK";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOGD(String msg, boolean important) {
        Log.d(TAG, important ? "[!] " + msg : msg);
    }

    public static void LOGI(String msg) {
        Log.i(TAG, msg);
    }

    public static void LOGI(String msg, boolean important) {
        Log.i(TAG, important ? "[!] " + msg : msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }

    public static void LOGE(String msg, boolean important) {
        Log.e(TAG, important ? "[!] " + msg : msg);
    }
}
