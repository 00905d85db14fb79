/*
 * Starts the GameServers and builds GameActivity under Robolectric, then prints what the screen
 * shows. The main looper is idled so that work posted during onCreate runs first, including any
 * dialog being shown. It then walks the window's view tree and, if a dialog is showing, that
 * dialog's tree too. The servers are stopped in finally, even when building the activity throws.
 */
package pl.draletec.pottery.example;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamesdk.server.GameServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric, with the stand-in servers, and prints what the screen shows.
 * Run by the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        GameServers servers = GameServers.start();
        try {
            Activity game = Robolectric.setupActivity(GameActivity.class);
            // Without idling, posted work such as a dialog's show would not have run yet and
            // nothing over the screen would print.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== the game's screen");
            print(game.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== over it, a dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        } finally {
            servers.stop();
        }
    }

    /**
     * A hidden view is skipped along with all its children. A TextView subclass such as Button
     * prints as "Button: text", but only when its text is not empty. Groups recurse with two more
     * spaces of indent per level.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println(indent + "ImageView: an image");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
