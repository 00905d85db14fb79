package com.mellevex.east2westsdk;

/**
 * What the SDK tells the game. The game implements CallbackListener and hands it to Initialise.
 */
public class Callback {
    public interface CallbackListener {
        void onLicenseSuccess();

        void onLicenseFailed();

        void onLoginSuccessCallBack(Const.GameUser user);

        void onLoginFailedCallBack();

        void onPurchaseSuccessCallBack(Const.GameItem item);

        void onPurchaseFailedCallBack(Const.GameItem item);

        void onSupplementPurchaseSuccessCallBack(Const.GameItem item);

        void onSupplementPurchaseFailedCallBack(Const.GameItem item, String code, String msg);

        /** All items of one redeem code at once, as the JSON array that the server gave. */
        void onExchangeSuccessCallBack(String items);

        void onExchangeSuccessCallBack(String key, String num);

        void onExchangeFailedCallBack(String code, String msg);

        void onExchangeCancelCallBack();
    }
}
