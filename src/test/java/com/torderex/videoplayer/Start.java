package com.torderex.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torderex.videoplayer.activity.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start, not part of the test run: starts the app under Robolectric the way the
 * home screen does (the MAIN/LAUNCHER intent to Launch, on a fresh install), opens each screen
 * it goes on to, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Launch.class);
        Activity screen = follow(Robolectric.buildActivity(Launch.class, home).setup().get());
        System.out.println(describe(screen));
    }

    /** Opens each activity that the one on screen started, as the system would. */
    static Activity follow(Activity screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("Started: " + next);
                continue;
            }
            Class<? extends Activity> c =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(c, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /** The activity, the dialog over it if one shows, and the visible texts of both. */
    static String describe(Activity screen) {
        StringBuilder sb = new StringBuilder("== " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finishing)" : "") + ": " + screen.getTitle() + "\n");
        texts(screen.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("== Dialog");
            if (dialog instanceof AlertDialog) {
                sb.append(": ").append(shadowOf((AlertDialog) dialog).getTitle())
                        .append("\n").append(shadowOf((AlertDialog) dialog).getMessage());
            }
            sb.append("\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append("\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
