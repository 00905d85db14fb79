/*
 * Stand-in for the store channel's sign-in and payment service, which this project cannot have;
 * only Wrapper calls it. Sign-in gives the player's id, kept on the device. Payment answers on the
 * UI thread after the call returns, as a store's payment screen does: unpaid, unless a test's own
 * call to setPaid(true) says otherwise.
 */
package com.storechannel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class ChannelService {
    private static boolean sPaid = false;

    public interface PayListener {
        void onPayResult(boolean paid);
    }

    /** The player's id on this device, a new one the first time. */
    public static String signIn(Context context) {
        SharedPreferences account = context.getSharedPreferences("channel_account", Context.MODE_PRIVATE);
        String playerId = account.getString("playerId", null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString().replace("-", "");
            account.edit().putString("playerId", playerId).apply();
        }
        return playerId;
    }

    public static void signOut(Context context) {
    }

    public static void pay(String orderId, int amountInFen, final PayListener listener) {
        final boolean paid = sPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayResult(paid);
            }
        });
    }

    /** For tests only: whether later payments answer paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }
}
