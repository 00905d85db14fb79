package com.mellevex.east2westsdk;

import com.storechannel.sdk.ChannelService;

/**
 * The SDK's one instance that the game calls. It signs in, out and pays through the store channel.
 */
public class Wrapper extends BaseWrapper {
    static Wrapper sInstance;

    public static synchronized Wrapper getInstance() {
        if (sInstance == null) {
            sInstance = new Wrapper();
        }
        return sInstance;
    }

    @Override
    protected void loginAction(Const.LoginType type) {
        super.loginAction(type);
        String playerId = ChannelService.signIn(mActivity);
        if (playerId == null) {
            mCallback.onLoginFailedCallBack();
            clearNextAction();
            return;
        }
        SetUID(playerId);
        mUser = new Const.GameUser();
        mUser.userId = playerId;
        mLoginState = LoginState.eLogined;
        mCallback.onLoginSuccessCallBack(mUser);
        authOnline();
        excuteNextAction();
    }

    @Override
    protected void logoutAction() {
        super.logoutAction();
        ChannelService.signOut(mActivity);
        authOffline();
        mLoginState = LoginState.eNotLogin;
        isNameAuthentication = false;
        excuteNextAction();
    }

    /**
     * For a minor the order was made before the pay limit check; for an adult it is made here. It
     * stays pending until paid, so that supplementPurchase can find it.
     */
    @Override
    protected void purchaseAction(ConfigProducts.Item item) {
        super.purchaseAction(item);
        if (GetUserType() == 4) {
            mPurchaseItem = newPurchaseItem(item);
        }
        final Const.GameItem order = mPurchaseItem;
        addRequestId(order.cpOrderID, order.index);
        ChannelService.pay(order.cpOrderID, Math.round(order.price * 100), new ChannelService.PayListener() {
            @Override
            public void onPayResult(boolean paid) {
                if (paid) {
                    removeRequestId(order.cpOrderID);
                    mCallback.onPurchaseSuccessCallBack(order);
                    excuteNextAction();
                } else {
                    mCallback.onPurchaseFailedCallBack(order);
                    clearNextAction();
                }
            }
        });
    }
}
