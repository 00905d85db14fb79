/*
 * Runs the SDK's account and purchase flows under Robolectric against the GameServers from
 * SdkTestBase. Each test starts with the device id fixed and the SDK initialised with agreement.
 * Assertions read the event list filled by the base's listener, the Wrapper's state, and the
 * pending-order map in preferences.
 */
package com.mellevex.east2westsdk;

import android.provider.Settings;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.storechannel.sdk.ChannelService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Licence, login, logout and purchase through the store channel. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SdkTestBase {
    /**
     * Set as ANDROID_ID, so the SDK's getDeviceId returns it and the servers' online record is
     * keyed by it.
     */
    private static final String DEVICE = "device-0001";

    @Before
    public void startGame() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        initialiseAgreed();
    }

    /**
     * An order counts as pending while its id is a key of the stored UNCHECKPAYREQUESTID map.
     */
    private boolean pending(String orderId) {
        return SharedPreferencesUtil.getHashMapData(BaseWrapper.UNCHECKPAYREQUESTID, String.class).containsKey(orderId);
    }

    /**
     * Reporting online is asynchronous, so this polls up to 100 times at 50 ms, about five
     * seconds, before asserting.
     */
    private void awaitOnline(Boolean online) throws InterruptedException {
        for (int i = 0; i < 100 && servers.isOnline(DEVICE) != online; i++) {
            Thread.sleep(50);
        }
        assertEquals(online, servers.isOnline(DEVICE));
    }

    @Test
    public void licenceCheckSucceeds() {
        wrapper.CheckLience();
        assertEquals(Arrays.asList("licenseSuccess"), events);
    }

    @Test
    public void loginSignsInAuthenticatesReportsOnlineAndASecondLoginAnswersAtOnce() throws Exception {
        wrapper.Login();
        String playerId = ChannelService.signIn(activity);
        assertEquals(Arrays.asList("loginSuccess " + playerId), events);
        assertEquals(playerId, wrapper.GetUID());
        assertTrue(wrapper.isNameAuthentication);
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
        awaitOnline(true);

        // Already logged in, the second Login still reports loginSuccess with the same id.
        wrapper.Login();
        assertEquals(Arrays.asList("loginSuccess " + playerId, "loginSuccess " + playerId), events);
    }

    @Test
    public void logoutSignsOutReportsOfflineAndTheNextLoginSignsInAgain() throws Exception {
        wrapper.Login();
        awaitOnline(true);
        wrapper.logout();
        assertEquals(BaseWrapper.LoginState.eNotLogin, wrapper.mLoginState);
        assertFalse(wrapper.isNameAuthentication);
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
        awaitOnline(false);

        wrapper.Login();
        // Two events are expected: one loginSuccess from each Login.
        assertEquals(2, events.size());
        assertEquals(BaseWrapper.LoginState.eLogined, wrapper.mLoginState);
    }

    @Test
    public void purchaseFailsForAnUnknownIdAndWhenUnpaidKeepingTheOrderPending() throws Exception {
        wrapper.purchase("99");
        // An unknown product fails at once, with no order id, hence "null".
        assertEquals(Arrays.asList("purchaseFailed 99 null"), events);

        wrapper.purchase("1");
        String order = wrapper.mPurchaseItem.cpOrderID;
        assertTrue(pending(order));
        assertEquals("purchaseFailed 1 " + order, await("purchaseFailed 1"));
        // Not logged in, the purchase first brings a loginSuccess, then fails unpaid while its
        // order stays pending for a later check.
        assertTrue(events.get(1).startsWith("loginSuccess"));
        assertTrue(pending(order));
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
    }

    @Test
    public void paidPurchaseSucceedsWithItsOwnPriceAndNameAndIsNoLongerPending() throws Exception {
        ChannelService.setPaid(true);
        wrapper.purchase("2", "12", "试用礼包");
        assertEquals(12f, wrapper.mPurchaseItem.price, 0f);
        assertEquals("试用礼包", wrapper.mPurchaseItem.name);
        String order = wrapper.mPurchaseItem.cpOrderID;
        assertEquals("purchaseSuccess 2 " + order, await("purchaseSuccess"));
        assertFalse(pending(order));
        // The purchase used its own price 12 and name, while the product list still says "30",
        // because getItem hands out a copy.
        assertEquals("30", wrapper.getProduct().getItem("2").sProductPrice);
    }

    @Test
    public void aMinorPaysWithinTheKitsLimitAndIsRefusedOverIt() throws Exception {
        ChannelService.setPaid(true);
        wrapper.Login();
        // User type 10 with the kit's login makes the pay limit check apply: item 3 is refused
        // before any order is kept pending, and item 1 is paid.
        wrapper.SetUserType(10);
        AntiAddictionKit.login(wrapper.GetUID(), wrapper.GetUserType());

        wrapper.purchase("3");
        String refused = wrapper.mPurchaseItem.cpOrderID;
        assertEquals("purchaseFailed 3 " + refused, events.get(1));
        assertFalse(pending(refused));

        wrapper.purchase("1");
        String paid = wrapper.mPurchaseItem.cpOrderID;
        assertEquals("purchaseSuccess 1 " + paid, await("purchaseSuccess"));
    }

    @Test
    public void resumingDuringAPurchaseAsksTheOrderServerFiveSecondsLater() throws Exception {
        wrapper.purchase("1");
        String order = wrapper.mPurchaseItem.cpOrderID;
        // The server is told the order is paid while the channel reported it unpaid. The wait of
        // 5.5 s lets the check that resume schedules about five seconds later find it.
        servers.markPaid(order);
        wrapper.onPause();
        wrapper.onResume();
        Thread.sleep(5500);
        assertEquals("purchaseSuccess 1 " + order, await("purchaseSuccess"));
        assertFalse(pending(order));
    }
}
