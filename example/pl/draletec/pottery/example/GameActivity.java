/*
 * Hosts the game in a Unity player activity and wires it to the SDK. onCreate starts the SDK's
 * Wrapper singleton with a listener that prints every callback under a "[game]" prefix. Pause,
 * resume, stop and permission results are passed to the same Wrapper, each after the framework's
 * own handling.
 */
package pl.draletec.pottery.example;

import android.os.Bundle;

import com.mellevex.east2westsdk.Callback;
import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.Wrapper;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Does the game's part: starts the SDK, forwards the activity's life and permission results, and
 * prints each callback.
 */
public class GameActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise runs on every create and hands over this activity and the listener, the only
        // path by which SDK results reach the game.
        Wrapper.getInstance().Initialise(this, new Callback.CallbackListener() {
            public void onLicenseSuccess() { print("onLicenseSuccess"); }
            public void onLicenseFailed() { print("onLicenseFailed"); }
            public void onLoginSuccessCallBack(Const.GameUser user) { print("onLoginSuccessCallBack " + user.userId); }
            public void onLoginFailedCallBack() { print("onLoginFailedCallBack"); }
            public void onPurchaseSuccessCallBack(Const.GameItem item) { print("onPurchaseSuccessCallBack " + item.index); }
            public void onPurchaseFailedCallBack(Const.GameItem item) { print("onPurchaseFailedCallBack " + item.index); }
            public void onSupplementPurchaseSuccessCallBack(Const.GameItem item) { print("onSupplementPurchaseSuccessCallBack " + item.cpOrderID); }
            public void onSupplementPurchaseFailedCallBack(Const.GameItem item, String code, String msg) { print("onSupplementPurchaseFailedCallBack " + code + " " + msg); }
            // One exchange callback gets the whole JSON array of a redeem code's items; its
            // two-argument overload below gets a single key and count.
            public void onExchangeSuccessCallBack(String items) { print("onExchangeSuccessCallBack " + items); }
            public void onExchangeSuccessCallBack(String key, String num) { print("onExchangeSuccessCallBack " + key + " " + num); }
            public void onExchangeFailedCallBack(String code, String msg) { print("onExchangeFailedCallBack " + code + " " + msg); }
            public void onExchangeCancelCallBack() { print("onExchangeCancelCallBack"); }
        });
    }

    /**
     * Writes to standard output rather than the Android log, so a run under Robolectric shows the
     * callbacks in the console.
     */
    private static void print(String callback) {
        System.out.println("[game] " + callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wrapper.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Wrapper.getInstance().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Wrapper.getInstance().onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Utils.requestPermissions asks with this activity and PERMISSION_REQUEST_CODE, so the
        // answer comes back here and must be forwarded for the SDK to see it.
        Wrapper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
