/*
 * Robolectric tests of the SDK's network calls against the game servers the base class starts:
 * online parameters, the anti-addiction report, purchase supplements and redeem codes. Results are
 * read either as log lines under the East2WestSDK tag, polled by awaitLog, or as callback strings,
 * polled by await.
 */
package com.mellevex.east2westsdk;

import android.app.AlertDialog;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK against the stand-in game servers. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest extends SdkTestBase {
    /**
     * Polls up to 100 times, 50 ms apart, for about 5 s, without running the main looper, so it
     * only waits on work done off the UI thread. It returns false on timeout, which makes the
     * caller's assertTrue fail.
     */
    private boolean awaitLog(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("East2WestSDK")) {
                if (item.msg.contains(part)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Because setup cleared the channel's paid flag, buying item 1 ends in purchaseFailed and
     * leaves that order pending. Clearing events stops later awaits from matching this failure.
     */
    private String pendingOrder() throws InterruptedException {
        wrapper.purchase("1");
        await("purchaseFailed");
        events.clear();
        return wrapper.mPurchaseItem.cpOrderID;
    }

    @Test
    public void onlineParametersReplaceTheConfigAndAreUsedAfterwards() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-0002");
        initialiseAgreed();
        // The online GovBizId replaces the shipped one, and the Login report then carries the new
        // value.
        assertTrue(awaitLog("GovBizId set online"));
        assertEquals("1101999998", ConfigParam.getInstance(activity).GovBizId);
        wrapper.Login();
        assertTrue(awaitLog("bizId=1101999998"));
        assertTrue("11300 reaches parseStr", awaitLog("[!] 上线"));
    }

    @Test
    public void withoutAnAnswerOrForAnUnknownSkuTheShippedConfigStays() throws Exception {
        // With the servers stopped, the parameter request gets no answer and the shipped GovBizId
        // stays. setUpGame then restarts the servers and singletons within the same test, to show
        // that an unknown sku also leaves the value unchanged.
        servers.stop();
        initialiseAgreed();
        assertTrue(awaitLog("getParamUrl: no answer"));
        assertEquals("1101999999", ConfigParam.getInstance(activity).GovBizId);

        setUpGame();
        Utils.getParamUrl(activity, null, "unknown_sku", null);
        assertTrue(awaitLog("getParamUrl: unknown sku"));
        assertEquals("1101999999", ConfigParam.getInstance(activity).GovBizId);
    }

    @Test
    public void aWrongOrUnansweredReportIsLoggedAsFailed() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-0003");
        initialiseAgreed();
        assertTrue(awaitLog("GovBizId set online"));
        // A GovBizId of 0 makes the server refuse the login report with 11302. With the servers
        // then stopped, the logout report gets no answer and is logged as a parse failure.
        ConfigParam.getInstance(activity).GovBizId = "0";
        wrapper.Login();
        assertTrue(awaitLog("数据上传失败code:11302"));
        servers.stop();
        wrapper.logout();
        assertTrue(awaitLog("0 + rep error + 国家防沉迷系统上下线数据解析失败"));
    }

    @Test
    public void supplementDeliversAPaidPendingOrderOnceAndReportsAnUnpaidOne() throws Exception {
        initialiseAgreed();
        String paid = pendingOrder();
        String unpaid = pendingOrder();
        // Of the two pending orders, only one is paid on the server. It is delivered and dropped
        // from CheckPayRequestIdmap, while the unpaid one fails with code 1 and stays. A second
        // supplement call reports the unpaid order again and delivers nothing twice.
        servers.markPaid(paid);
        wrapper.supplementPurchase();
        assertEquals("supplementSuccess 1 " + paid, await("supplementSuccess"));
        assertEquals("supplementFailed " + unpaid + " 1 order " + unpaid + " not paid", await("supplementFailed"));
        assertEquals(Arrays.asList(unpaid), Arrays.asList(BaseWrapper.CheckPayRequestIdmap.keySet().toArray()));

        events.clear();
        wrapper.supplementPurchase();
        await("supplementFailed " + unpaid + " 1");
        assertFalse(events.toString().contains("supplementSuccess"));
    }

    @Test
    public void supplementWithAWrongKeyIsRefused() throws Exception {
        initialiseAgreed();
        String order = pendingOrder();
        servers.markPaid(order);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A freshly generated RSA key signs the request in place of the configured one, so the
        // server answers with code 2, bad sign, and the paid order is not delivered.
        ConfigParam.getInstance(activity).E2WSupplementPirvateKey =
                Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
        wrapper.supplementPurchase();
        assertEquals("supplementFailed " + order + " 2 bad sign", await("supplementFailed"));
    }

    @Test
    public void redeemCodeGivesEachItemOrAllAtOnceAndErrorsOtherwise() {
        initialiseAgreed();
        // The events are compared with no await, so each RedeemCode call must report before it
        // returns. A reused code gives 1004, an unknown code 1003, a token the server rejects
        // 1002, and no server -1002.
        wrapper.RedeemCode("POTTERY001");
        wrapper.RedeemCode("POTTERY002", true);
        wrapper.RedeemCode("POTTERY003", true);
        wrapper.RedeemCode("POTTERY001");
        wrapper.RedeemCode("NOSUCHCODE");
        ConfigParam.getInstance(activity).E2WExchangeToken = "stolen";
        wrapper.RedeemCode("POTTERY004");
        servers.stop();
        wrapper.RedeemCode("POTTERY003");
        assertEquals(Arrays.asList("exchange clay 100", "exchange glaze 5", "exchangeAll [{\"clay\":\"300\"},{\"kiln\":\"1\"}]",
                "exchange clay 50", "exchangeFailed 1004 code already used", "exchangeFailed 1003 unknown code",
                "exchangeFailed 1002 bad sign", "exchangeFailed -1002 network err"), events);
    }

    @Test
    public void redeemDialogRedeemsTheTypedCodeWithTheGivenAppOrCancels() throws Exception {
        initialiseAgreed();
        wrapper.redeem();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The field keeps only its first ten characters, so the longer text is cut to POTTERY003.
        input.setText("POTTERY003-extra");
        assertEquals("POTTERY003", input.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The trailing space keeps exchangeAll, exchangeFailed and exchangeCancel from matching.
        assertEquals("exchange clay 50", await("exchange "));

        events.clear();
        // exchange opens the same dialog for another app id, token and url, and the typed code is
        // redeemed there.
        wrapper.exchange("20002", "kiln-app-token", ConfigParam.getInstance(activity).E2WExchangeUrl);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("KILN001");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("exchange kiln 1", await("exchange"));

        wrapper.redeem();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("exchangeCancel", await("exchangeCancel"));
    }
}
