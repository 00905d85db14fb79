/*
 * Stand-in for the anti-addiction kit (com.antiaddiction.sdk.AntiAddictionKit), which no registry
 * here serves: a small working replacement with only the members that BaseWrapper calls. It keeps
 * the dialog and function settings, the callback and the player, and answers the pay limit check
 * by the player's type: 4 adult, no limit; 0 unknown and 1 under 8, no payment; 2 (8 to 15) up to
 * 50 yuan a payment; 3 (16 and 17) up to 100 yuan.
 */
package com.antiaddiction.sdk;

import android.app.Activity;

/**
 * Keeps every setting and the player in static fields, and checkPayLimit answers at once, on the
 * calling thread, through the callback that init stored: a type 2 player asking for 5000 fen gets
 * 1020 and for 5001 fen gets 1025. The config builders only store their values, init keeps only
 * the callback, and onResume and onStop do nothing.
 */
public class AntiAddictionKit {
    public static final int CALLBACK_CODE_PAY_NO_LIMIT = 1020;
    public static final int CALLBACK_CODE_PAY_LIMIT = 1025;

    private static final CommonConfig sCommonConfig = new CommonConfig();
    private static final FunctionConfig sFunctionConfig = new FunctionConfig();
    private static AntiAddictionCallback sCallback;
    private static String sUserId;
    private static int sUserType;

    public interface AntiAddictionCallback {
        void onAntiAddictionResult(int resultCode, String msg);
    }

    public static CommonConfig getCommonConfig() {
        return sCommonConfig;
    }

    public static FunctionConfig getFunctionConfig() {
        return sFunctionConfig;
    }

    public static void init(Activity activity, AntiAddictionCallback callback) {
        sCallback = callback;
    }

    public static void login(String userId, int userType) {
        sUserId = userId;
        sUserType = userType;
    }

    public static void logout() {
        sUserId = null;
        sUserType = 0;
    }

    /** amount in fen. */
    public static void checkPayLimit(long amount) {
        long limit = sUserType == 4 ? Long.MAX_VALUE : sUserType == 3 ? 10000 : sUserType == 2 ? 5000 : 0;
        if (amount <= limit) {
            sCallback.onAntiAddictionResult(CALLBACK_CODE_PAY_NO_LIMIT, "pay no limit");
        } else {
            sCallback.onAntiAddictionResult(CALLBACK_CODE_PAY_LIMIT, "pay limit for " + sUserId);
        }
    }

    public static void onResume() {
    }

    public static void onStop() {
    }

    public static class CommonConfig {
        public String dialogBackground;
        public String dialogTitleTextColor;
        public String dialogContentTextColor;
        public String dialogButtonBackground;
        public String dialogButtonTextColor;

        public CommonConfig dialogBackground(String color) {
            dialogBackground = color;
            return this;
        }

        public CommonConfig dialogTitleTextColor(String color) {
            dialogTitleTextColor = color;
            return this;
        }

        public CommonConfig dialogContentTextColor(String color) {
            dialogContentTextColor = color;
            return this;
        }

        public CommonConfig dialogButtonBackground(String color) {
            dialogButtonBackground = color;
            return this;
        }

        public CommonConfig dialogButtonTextColor(String color) {
            dialogButtonTextColor = color;
            return this;
        }
    }

    public static class FunctionConfig {
        public boolean useSdkRealName;
        public boolean useSdkOnlineTimeLimit;
        public boolean useSdkPaymentLimit;
        public boolean showSwitchAccountButton;

        public FunctionConfig useSdkRealName(boolean use) {
            useSdkRealName = use;
            return this;
        }

        public FunctionConfig useSdkOnlineTimeLimit(boolean use) {
            useSdkOnlineTimeLimit = use;
            return this;
        }

        public FunctionConfig useSdkPaymentLimit(boolean use) {
            useSdkPaymentLimit = use;
            return this;
        }

        public FunctionConfig showSwitchAccountButton(boolean show) {
            showSwitchAccountButton = show;
            return this;
        }
    }
}
