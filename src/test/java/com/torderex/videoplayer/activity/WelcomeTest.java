/*
 * Drives the Welcome activity under Robolectric. Each run builds Welcome from the intent the
 * launched activity started, taps its page buttons, and reads the visible page and buttons back
 * through state(). The two static helpers are package-visible so other tests can reach a Choose
 * list the way a fresh install does. The test checks two things: the first finish sets
 * pref_finished_welcome and opens the list, and a second Welcome opened from the list's menu only
 * closes.
 */
package com.torderex.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Welcome as a fresh install reaches it from Launch, and again from the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /** Which of the three pages shows, and the buttons shown under it ("PNF": Previous, Next, Finish). */
    private static String state(Welcome w) {
        // Pages add their number and buttons their letter, pages first, so page two with Previous
        // and Next visible reads "2PN"; two visible pages would add both digits.
        int[] pages = {R.id.welcome_page1, R.id.welcome_page2, R.id.welcome_page3};
        int[] buttons = {R.id.button_prev, R.id.button_next, R.id.button_finish};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (w.findViewById(pages[i]).getVisibility() == View.VISIBLE) {
                sb.append(i + 1);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (w.findViewById(buttons[i]).getVisibility() == View.VISIBLE) {
                sb.append("PNF".charAt(i));
            }
        }
        return sb.toString();
    }

    private static void tap(Welcome w, int id) {
        w.findViewById(id).performClick();
    }

    /** A fresh install launched, Welcome paged through and finished: the list the app then opens. */
    static Choose firstRunToList(File videos) {
        // The launched activity's next started intent is the one that opens Welcome.
        Intent toWelcome = shadowOf(LaunchTest.launch()).getNextStartedActivity();
        Welcome w = Robolectric.buildActivity(Welcome.class, toWelcome).setup().get();
        tap(w, R.id.button_next);
        // Two Next taps reach page three, the only page where Finish shows ("3PF" in the test
        // below).
        tap(w, R.id.button_next);
        tap(w, R.id.button_finish);
        return list(w, videos);
    }

    /** The list that the finishing screen opened, over the given videos, storage granted. */
    static Choose list(Welcome from, File videos) {
        Intent toList = shadowOf(from).getNextStartedActivity();
        assertEquals(Choose.class.getName(), toList.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // The videos are installed and storage granted after Welcome has finished but before
        // Choose is built, so the list's setup already sees both.
        Device.install(videos);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(Choose.class, toList).setup().get();
    }

    @Test
    public void pagesThroughAndFirstFinishOpensTheListLaterOnlyCloses() throws Exception {
        Intent toWelcome = shadowOf(LaunchTest.launch()).getNextStartedActivity();
        Welcome w = Robolectric.buildActivity(Welcome.class, toWelcome).setup().get();
        assertEquals("1N", state(w));
        tap(w, R.id.button_next);
        assertEquals("2PN", state(w));
        tap(w, R.id.button_prev);
        assertEquals("1N", state(w));
        tap(w, R.id.button_next);
        tap(w, R.id.button_next);
        assertEquals("3PF", state(w));
        tap(w, R.id.button_prev);
        assertEquals("2PN", state(w));
        tap(w, R.id.button_next);
        tap(w, R.id.button_finish);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(w)
                .getBoolean("pref_finished_welcome", false));
        // The list is pointed at a subfolder named none under the cache folder, and no videos are
        // written for it here.
        Choose list = list(w, new File(RuntimeEnvironment.getApplication().getCacheDir(), "none"));
        shadowOf(list).clickMenuItem(R.id.mi_welcome);
        // The menu item starts Welcome again, and that intent is taken from the list's shadow.
        Intent again = shadowOf(list).getNextStartedActivity();
        Welcome w2 = Robolectric.buildActivity(Welcome.class, again).setup().get();
        assertEquals("1N", state(w2));
        tap(w2, R.id.button_next);
        tap(w2, R.id.button_next);
        tap(w2, R.id.button_finish);
        assertTrue(w2.isFinishing());
        // Unlike the first finish, this one starts no activity, and the list underneath is left
        // open.
        assertNull(shadowOf(w2).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }
}
