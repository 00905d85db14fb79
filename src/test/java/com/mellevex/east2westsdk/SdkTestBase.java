/*
 * Shared setup for the SDK's Robolectric tests. Before each test it clears the wrapper and config
 * singletons and the channel's paid flag, starts the game servers, builds an activity and takes a
 * fresh Wrapper; after each test the servers stop. Subclasses then call initialise or
 * initialiseAgreed, whose listener writes every callback as a string into events, and await polls
 * that list.
 */
package com.mellevex.east2westsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.gamesdk.server.GameServers;
import com.storechannel.sdk.ChannelService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The game's side: a fresh SDK, the stand-in servers, an activity and a listener that records. */
public abstract class SdkTestBase {
    /**
     * Synchronized because callbacks can arrive from network threads while the test thread reads
     * the list. Iterating still needs the list's own lock, which await takes.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected GameServers servers;
    protected ActivityController<UnityPlayerActivity> controller;
    protected Activity activity;
    protected Wrapper wrapper;

    @Before
    public void setUpGame() throws Exception {
        // Nulling the singletons makes getInstance build new objects, so state from an earlier
        // test in the same process does not carry over.
        Wrapper.sInstance = null;
        ConfigParam.sInstance = null;
        ChannelService.setPaid(false);
        servers = GameServers.start();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        wrapper = Wrapper.getInstance();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Starts the SDK as a game does on a later start: policy and permissions agreed and granted. */
    protected void initialiseAgreed() {
        // These are the preference file and keys the SDK reads. With both answers set to agree and
        // the three permissions granted, Initialise shows no dialog and requests nothing.
        activity.getSharedPreferences("pay_request_ids", 0).edit()
                .putString("PricacyPllicy_key", "agree").putString("Permission_agree", "agree").commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        initialise();
    }

    protected void initialise() {
        // Each callback appends one string built from its arguments, for example purchaseFailed 1
        // followed by the order id. Tests compare these strings exactly, so changing a format
        // breaks them.
        wrapper.Initialise(activity, new Callback.CallbackListener() {
            public void onLicenseSuccess() { events.add("licenseSuccess"); }
            public void onLicenseFailed() { events.add("licenseFailed"); }
            public void onLoginSuccessCallBack(Const.GameUser user) { events.add("loginSuccess " + user.userId); }
            public void onLoginFailedCallBack() { events.add("loginFailed"); }
            public void onPurchaseSuccessCallBack(Const.GameItem item) { events.add("purchaseSuccess " + item.index + " " + item.cpOrderID); }
            public void onPurchaseFailedCallBack(Const.GameItem item) { events.add("purchaseFailed " + item.index + " " + item.cpOrderID); }
            public void onSupplementPurchaseSuccessCallBack(Const.GameItem item) { events.add("supplementSuccess " + item.index + " " + item.cpOrderID); }
            public void onSupplementPurchaseFailedCallBack(Const.GameItem item, String code, String msg) { events.add("supplementFailed " + item.cpOrderID + " " + code + " " + msg); }
            public void onExchangeSuccessCallBack(String items) { events.add("exchangeAll " + items); }
            public void onExchangeSuccessCallBack(String key, String num) { events.add("exchange " + key + " " + num); }
            public void onExchangeFailedCallBack(String code, String msg) { events.add("exchangeFailed " + code + " " + msg); }
            public void onExchangeCancelCallBack() { events.add("exchangeCancel"); }
        });
        // Runs what Initialise posted to the main looper, such as its dialogs.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the UI thread, until an event starting with prefix has come; returns it. */
    protected String await(String prefix) throws InterruptedException {
        // Tries up to 200 rounds, 50 ms apart, for about 10 s in all. Each round runs the main
        // looper so UI-thread callbacks fire, then returns the oldest event whose text starts with
        // prefix. Older matches count too, which is why tests clear events first. fail throws, so
        // the final return is never reached.
        for (int i = 0; i < 200; i++) {
            idle();
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return event;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no " + prefix + " in " + events);
        return null;
    }

    protected View find(Dialog dialog, String idName) {
        // Looks the view id up by name through Utils.GetItemID in the activity's resources.
        return dialog.findViewById(Utils.GetItemID(activity, idName, "id"));
    }
}
