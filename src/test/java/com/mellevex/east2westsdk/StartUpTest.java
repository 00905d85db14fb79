/*
 * Robolectric tests of what Initialise does on a first start and on later ones: the splash image,
 * the privacy policy dialog, the permission dialog and Android's permission request, a refusal
 * that leads to settings, the anti-addiction settings, and how CustomScaleDialog sizes itself.
 * Each test chooses its starting point by writing answers into the pay_request_ids preferences and
 * granting permissions before initialise.
 */
package com.mellevex.east2westsdk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.mellevex.east2westsdk.view.CustomScaleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What Initialise runs on a first start and after it. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends SdkTestBase {
    /**
     * This is the file where the SDK keeps the policy and permission answers.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("pay_request_ids", 0);
    }

    @Test
    public void splashShowsOverTheGameForAboutThreeSecondsThenGoes() throws Exception {
        initialiseAgreed();
        // Right after Initialise, the splash ImageView is the topmost child of the content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        // Each of up to 60 rounds advances both real time and Robolectric's clock by 100 ms, about
        // 6 s in all, until mIsSplash turns true, so a timer on either clock can fire. The extra
        // 300 ms lets the removal run, after which no child is left.
        for (int i = 0; i < 60 && !wrapper.mIsSplash; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(wrapper.mIsSplash);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void privacyPolicyAgreedIsStoredAndNotShownAgain() {
        initialise();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) find(policy, "tv_policy_content")).getText().toString().contains("隐私政策"));
        // Agreeing stores agree, closes the policy dialog and leads straight to the permission
        // dialog, whose list is rl_per.
        find(policy, "btn_agree").performClick();
        idle();
        assertEquals("agree", prefs().getString("PricacyPllicy_key", ""));
        assertFalse(policy.isShowing());
        assertTrue(find(ShadowDialog.getLatestDialog(), "rl_per") != null);

        // A new Wrapper initialised with the same callback reads the stored answer and adds no
        // policy fragment.
        Wrapper.sInstance = null;
        Wrapper.getInstance().Initialise(activity, wrapper.GetCallback());
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PrivacyPolicyTipDialog"));
    }

    @Test
    public void privacyPolicyDisagreedClosesTheGame() {
        initialise();
        // Disagreeing finishes the activity, records a kill of this process and stores nothing, so
        // the preference keeps its empty default.
        find(ShadowDialog.getLatestDialog(), "btn_disagree").performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("", prefs().getString("PricacyPllicy_key", ""));
    }

    @Test
    public void permissionDialogListsUngrantedGroupsStoresTheTickedAndAsksAndroidForThem() {
        // The microphone group is already agreed, so only the phone and storage groups are listed,
        // in that order.
        prefs().edit().putString("PricacyPllicy_key", "agree").putString("permission_MICROPHONE", "agree").commit();
        initialise();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) find(dialog, "rl_per");
        assertEquals(2, list.getChildCount());
        assertEquals("电话", ((TextView) list.getChildAt(0).findViewById(Utils.GetItemID(activity, "tv_permission_name", "id"))).getText());
        assertEquals("存储", ((TextView) list.getChildAt(1).findViewById(Utils.GetItemID(activity, "tv_permission_name", "id"))).getText());
        // Ticks the second row, storage, before confirming.
        list.getChildAt(1).findViewById(Utils.GetItemID(activity, "cb_permission", "id")).performClick();
        find(dialog, "btn_positive").performClick();
        idle();

        // Only the ticked group is stored, along with Permission_agree. Even so, Android is asked
        // for all three permissions, storage first and phone last, and the state stays
        // CheckPermission until the result comes.
        assertEquals("agree", prefs().getString("permission_STORAGE", ""));
        assertEquals("", prefs().getString("permission_PHONE", ""));
        assertEquals("agree", prefs().getString("Permission_agree", ""));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
        assertEquals(BaseWrapper.ActionState.CheckPermission, wrapper.getCurrentstate());
    }

    @Test
    public void nothingToListOrAskGoesOnAtOnceAndTheSdkIsSetUp() {
        // The policy is agreed and all three permissions are granted, so there is nothing to list
        // or request. Initialise goes straight on: it stores Permission_agree, applies the Const
        // values to the anti-addiction kit and leaves the state empty.
        prefs().edit().putString("PricacyPllicy_key", "agree").commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        initialise();
        assertEquals("agree", prefs().getString("Permission_agree", ""));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Const.AntiIsRealName, AntiAddictionKit.getFunctionConfig().useSdkRealName);
        assertEquals(Const.AntiDialogBackgroud, AntiAddictionKit.getCommonConfig().dialogBackground);
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
        // CheckLience reports licenseSuccess at once, with no looper run in between.
        wrapper.CheckLience();
        assertEquals(Arrays.asList("licenseSuccess"), events);
    }

    @Test
    public void aRefusalShowsWhatIsMissingOpensSettingsAndIsCheckedAgainOnResume() {
        prefs().edit().putString("PricacyPllicy_key", "agree").putString("Permission_agree", "agree").commit();
        initialise();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Permission_agree skips the dialog, so only the one ungranted permission is requested.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));
        wrapper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refusal).getMessage().toString().contains("READ_PHONE_STATE"));
        // Popping this intent leaves the settings intent as the next one.
        shadowOf(activity).getNextStartedActivity(); // Android's own permission screen
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(BaseWrapper.ActionState.CheckPermission, wrapper.getCurrentstate());

        // The permission is granted while the activity is paused. onResume checks again and,
        // finding it granted, sets the state back to empty.
        wrapper.onPause();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        wrapper.onResume();
        assertEquals(BaseWrapper.ActionState.empty, wrapper.getCurrentstate());
    }

    @Test
    public void scaledDialogFollowsItsRatiosAndRotationAndShowsHidesAndDismisses() {
        prefs().edit().putString("PricacyPllicy_key", "agree").commit();
        initialise();
        // The dialog tagged privacyTipDialog here is the permission dialog.
        CustomScaleDialog permissions = (CustomScaleDialog) activity.getFragmentManager().findFragmentByTag("privacyTipDialog");
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // In portrait the window is 90% of the screen wide and 70% high, cut to int; a 320-pixel
        // width gives 288.
        assertEquals((int) (dm.widthPixels * 0.9f), permissions.getDialog().getWindow().getAttributes().width);
        assertEquals((int) (dm.heightPixels * 0.7f), permissions.getDialog().getWindow().getAttributes().height);

        // Switching the qualifier to landscape and pushing the new configuration resizes the same
        // dialog to 40% of the new width, and mScreenOrientation then reads 0.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        dm = activity.getResources().getDisplayMetrics();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        assertEquals((int) (dm.widthPixels * 0.4f), permissions.getDialog().getWindow().getAttributes().width);
        assertEquals(0, permissions.mScreenOrientation);

        // hide and display toggle whether the dialog shows while it stays added; only dismiss
        // removes the fragment.
        permissions.hide();
        assertFalse(permissions.getDialog().isShowing());
        permissions.display();
        assertTrue(permissions.getDialog().isShowing());
        permissions.dismiss();
        assertFalse(permissions.isAdded());
    }
}
