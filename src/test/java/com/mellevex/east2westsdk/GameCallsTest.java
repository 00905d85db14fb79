/*
 * Robolectric tests that drive the wrapper as a running game does after setup: the exit
 * confirmation, action popups, toasts sent from a game thread, pause timing, order numbers,
 * unicode unescaping and the timed notification receiver. Most tests start with initialiseAgreed,
 * so no policy or permission dialog gets in the way. Every check follows a drain of the main
 * looper, because the SDK's dialogs and toasts appear only once posted work has run.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.draletec.plugins.TimedNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the game calls once the SDK runs, and the notification plug-in. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest extends SdkTestBase {
    /**
     * Drains the main looper first, so that a dialog shown from posted UI work exists before the
     * latest alert is fetched. Without the drain, an older dialog or none at all would come back.
     */
    private AlertDialog latestAlert() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so that whatever the button's listener posts, such as finishing the
     * activity or killing the process, has run before the caller asserts.
     */
    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void exitConfirmedFinishesAndEndsTheProcessCancelOnlyCloses() {
        initialiseAgreed();
        wrapper.exitGame();
        AlertDialog confirm = latestAlert();
        assertEquals("确认退出吗?", shadowOf(confirm).getMessage().toString());
        // Cancelling first proves that the negative button only dismisses the dialog: the activity
        // is not finishing and no kill of this process is recorded.
        tap(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The second exitGame call builds a new dialog. Its positive button finishes the activity
        // and makes ShadowProcess record a kill of this pid.
        wrapper.exitGame();
        tap(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitWithAListFinishesEachListedActivity() {
        initialiseAgreed();
        // A second activity shows that the list overload finishes every activity it is given, not
        // only the SDK's own.
        Activity other = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        wrapper.exitGame(new ArrayList<>(Arrays.asList(activity, other)));
        tap(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(other.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void popupLeavesOutNilButtonsAndEachButtonCallsItsListener() {
        initialiseAgreed();
        final List<String> clicked = new ArrayList<>();
        // Each button records its which value, so the list shows the click order: positive is -1
        // and negative is -2, giving [button -1, button -2].
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clicked.add("button " + which);
            }
        };
        // The literal label nil hides that button (View.GONE), while the other buttons keep their
        // text.
        wrapper.AndroidActionPopup("标题", "内容", "好", "nil", "稍后", listener, listener, listener);
        AlertDialog popup = latestAlert();
        assertEquals("内容", shadowOf(popup).getMessage().toString());
        assertEquals(View.GONE, popup.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals("稍后", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tap(popup, AlertDialog.BUTTON_POSITIVE);
        tap(popup, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("button " + AlertDialog.BUTTON_POSITIVE, "button " + AlertDialog.BUTTON_NEGATIVE), clicked);

        // This popup has only a positive button and null listeners for the nil ones. Tapping it
        // just closes the dialog, and whatever its label, the process is not killed.
        wrapper.AndroidActionPopup("标题", "内容", "退出", "nil", "nil", listener, null, null);
        AlertDialog exit = latestAlert();
        tap(exit, AlertDialog.BUTTON_POSITIVE);
        assertFalse(exit.isShowing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void messageShowsAToastOnTheUiThread() throws Exception {
        initialiseAgreed();
        // Message is called off the UI thread. join ensures the call has returned, and idle then
        // runs what it handed to the main looper, which is when the toast exists.
        Thread game = new Thread(new Runnable() {
            public void run() {
                wrapper.Message("存档成功");
            }
        });
        game.start();
        game.join();
        idle();
        assertEquals("存档成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleKeepsThePauseOutOfThePlayedTime() {
        wrapper.onPause();
        initialiseAgreed();
        // idleFor moves Robolectric's clock, so the 10 s played and the 5 s paused are exact. The
        // log must read paused 5000 ms, and the played time must land in 10000 to 14999 ms, which
        // leaves the pause out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        wrapper.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        wrapper.onResume();
        wrapper.onStop();
        boolean pauseLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("East2WestSDK")) {
            pauseLogged |= item.msg.equals("[WrapperStatistics]paused 5000 ms");
        }
        assertTrue(pauseLogged);
        long played = com.mellevex.statistics.WrapperStatistics.getInstance().getPlayedTime();
        assertTrue(played + " ms", played >= 10000 && played < 15000);
    }

    @Test
    public void orderNumbersAreDateAppChannelUserTailAndRandomDigits() {
        // Expected shape: 17 date digits, the app id, the channel, the user id's last five
        // characters left-padded with zeros, then three random digits. "12" becomes 00012 and
        // "user987654" becomes 87654.
        String order = BaseWrapper.getUNOrderNum("12", "20001", "e2w");
        assertTrue(order, order.matches("\\d{17}20001e2w00012\\d{3}"));
        order = BaseWrapper.getUNOrderNum("user987654", "20001", "e2w");
        assertTrue(order, order.matches("\\d{17}20001e2w87654\\d{3}"));
        assertTrue(BaseWrapper.generate(6).matches("\\d{6}"));
    }

    @Test
    public void unicodeEscapesBecomeTheirCharacters() {
        assertEquals("上线 ok \\u12", wrapper.ParseUnicodeToCh("\\u4e0a\\u7ebf ok \\u12"));
    }

    @Test
    public void timedNotificationPostsTheStoredTextOpensTheGameAndResetsTheKey() {
        Context context = activity.getApplicationContext();
        // The receiver reads the title, the text and a counter from the preferences named after
        // the package, so commit must write them before the broadcast.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("IDToolkitNotificationTitle", "陶艺").putString("IDToolkitNotificationText", "窑炉已就绪")
                .putInt("IDToolkitNotification", 7).commit();
        context.sendBroadcast(new Intent(context, TimedNotification.class));
        idle();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("陶艺", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("窑炉已就绪", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The counter is reset to 0 after posting; the -1 default would instead mean the key had
        // been removed.
        assertEquals(0, prefs.getInt("IDToolkitNotification", -1));

        prefs.edit().clear().commit();
        // With the preferences cleared and earlier notifications cancelled, a direct
        // sendNotification falls back to defTitle and defText, and get(0) is that new
        // notification.
        nm.cancelAll();
        new TimedNotification().sendNotification(context);
        Notification fallback = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("defTitle", fallback.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("defText", fallback.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
