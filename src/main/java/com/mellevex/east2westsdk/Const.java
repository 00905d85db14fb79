/*
 * Holds the SDK's fixed values: hex colours for the anti-addiction dialog, its feature switches
 * and the permissions always requested. It also defines the plain holders and enums that pass
 * between the SDK and the game's CallbackListener.
 */
package com.mellevex.east2westsdk;

import android.Manifest;

public class Const {
    /** 防沉迷弹窗样式 */
    public static final String AntiDialogBackgroud = "#FFFFFF";
    public static final String AntiDialogTitleTextColor = "#222222";
    public static final String AntiDialogContentTextColor = "#666666";
    public static final String AntiDialogButtonBackgroud = "#2962FF";
    public static final String AntiDialogButtonTextColor = "#FFFFFF";
    /** 防沉迷功能开关 */
    public static final boolean AntiIsRealName = true;
    public static final boolean AntiIsOnlineTime = true;
    public static final boolean AntiIsPaymentLimit = true;
    public static final boolean AntiIsAccountButton = false;

    /** 游戏必需的权限：未经勾选也会申请 */
    public static final String[] NecessaryPermission = new String[]{Manifest.permission.READ_PHONE_STATE};

    public static class GameUser {
        public String userId;
    }

    public static class GameItem {
        public String index;
        /**
         * The order id made for each purchase. It is the key of the pending-order map and is
         * passed to the store channel's pay call.
         */
        public String cpOrderID;
        public String name;
        /**
         * Yuan as a float; Wrapper pays Math.round(price * 100) cents, so 12.5 becomes 1250 and
         * 0.1f (10.0000001 after scaling) becomes 10.
         */
        public float price;
    }

    public static class ExchangeParam {
        public String appid;
        public String accesstoken;
        public String exchangeUrl;
        public Callback.CallbackListener callback;
    }

    /**
     * The constant names are used as they stand.
     */
    public enum ScreentOrient {
        HORIZONTA,
        VERTICAL
    }

    public enum PermissionRequestState {
        Enter,
        Reject
    }

    public enum LoginType {
        LOGIN_HUAWEI_OPTIONAL
    }
}
