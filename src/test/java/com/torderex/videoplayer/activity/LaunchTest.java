/*
 * Checks what Launch, the activity the home screen starts, does next in each case. A fresh install
 * goes to Welcome, and an upgrade shows release notes and then the list. A returning user gets the
 * tips dialog or the list directly, and an uninstall notice appears when the full package is
 * present. State is set through default shared preferences and the shadow package manager before
 * launch() builds the activity and runs the main looper, since the dialogs and the next activity
 * are posted. Dialog tests read the latest shown dialog, press its buttons and idle again before
 * asserting what was started.
 */
package com.torderex.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.torderex.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

/** Launch as the home screen starts it, and each way it goes on to the video list. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Milliseconds in a day, used to age the last_play_ timestamps.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Starts Launch with the MAIN/LAUNCHER intent and runs what it posts. */
    static Launch launch() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Launch.class);
        // setup() creates, starts and resumes; idle() then runs what Launch posted, so dialogs or
        // the next activity exist when the caller asserts.
        Launch launch = Robolectric.buildActivity(Launch.class, home).setup().get();
        idle();
        return launch;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started the given screen and is closing. */
    static void assertOpened(Activity from, Class<?> screen) {
        // Each call consumes one started intent, so a second call on the same activity sees the
        // following start or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    /** Welcome was finished before; the last version launched is the given one. */
    private void returning(int lastVersion) {
        // commit() writes synchronously, so Launch reads these values as soon as it starts.
        prefs.edit().putBoolean("pref_finished_welcome", true)
                .putInt("pref_last_version_launched", lastVersion).commit();
    }

    private static Dialog dialog() {
        // Only the latest dialog is checked, so a test that launches several times looks at the
        // one from its last launch.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static String tip(Dialog d) {
        return ((TextView) d.findViewById(R.id.tip)).getText().toString();
    }

    @Test
    public void freshInstallDropsStaleResumeDataRecordsVersionAndOpensWelcome() throws Exception {
        long now = System.currentTimeMillis();
        String kept = File.createTempFile("kept", ".mp4").getPath();
        // Three resume entries: one 15 days old for a missing file, one 15 days old for a file
        // that exists, and one 13 days old for a missing file. Only the first pair is expected to
        // go, so an entry is dropped only when it is both old enough and its file is gone.
        prefs.edit().putLong("last_play_/gone/old.mp4", now - 15 * DAY).putInt("last_pos_/gone/old.mp4", 5)
                .putLong("last_play_" + kept, now - 15 * DAY).putInt("last_pos_" + kept, 6)
                .putLong("last_play_/gone/recent.mp4", now - 13 * DAY).putInt("last_pos_/gone/recent.mp4", 7)
                .commit();

        Launch launch = launch();

        assertFalse(prefs.contains("last_play_/gone/old.mp4"));
        assertFalse(prefs.contains("last_pos_/gone/old.mp4"));
        assertEquals(6, prefs.getInt("last_pos_" + kept, 0));
        assertTrue(prefs.contains("last_play_" + kept));
        assertEquals(7, prefs.getInt("last_pos_/gone/recent.mp4", 0));
        assertTrue(prefs.contains("last_play_/gone/recent.mp4"));
        // A fresh install still records the version, here 75, so the next launch isn't taken as an
        // upgrade.
        assertEquals(75, prefs.getInt("pref_last_version_launched", 0));
        assertNull(ShadowDialog.getLatestDialog());
        assertOpened(launch, Welcome.class);
    }

    @Test
    public void upgradeShowsReleaseNotesThenHelpReminderAndTheList() {
        // Last launched 74 against the 75 that Launch records counts as an upgrade and brings the
        // release notes.
        returning(74);
        Launch launch = launch();

        AlertDialog notes = (AlertDialog) dialog();
        assertEquals("New in version 4.0.0", shadowOf(notes).getTitle().toString());
        WebView web = notes.findViewById(R.id.webview);
        assertEquals("file:///android_asset/version.xhtml", shadowOf(web).getLastLoadedUrl());
        DialogFragment frag = (DialogFragment) launch.getSupportFragmentManager().findFragmentByTag("release-notes");
        // The notes fragment isn't cancelable, so Back leaves the dialog up and nothing starts
        // until the positive button is pressed.
        assertFalse(frag.isCancelable());
        notes.onBackPressed();
        idle();
        assertTrue(notes.isShowing());
        assertNull(shadowOf(launch).getNextStartedActivity());

        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Once the notes are accepted, a toast points to the help, the new version is stored and
        // the list opens.
        assertEquals("Please don't forget to read the help doc!  Press Menu\u2192Help.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(75, prefs.getInt("pref_last_version_launched", 0));
        assertOpened(launch, Choose.class);
    }

    @Test
    public void tipsShowPriorityFirstWrapAroundBackKeepsThemAndCloseSavesWhatWasSeen() {
        // Same version as stored, with tips on by default, so the tips dialog shows instead of
        // notes.
        returning(75);
        Launch launch = launch();

        Dialog tips = dialog();
        tips.onBackPressed();
        idle();
        assertTrue(tips.isShowing());
        // With nothing seen the highest-priority tip, center_tap, comes first; next moves to
        // feature_menu, and two steps back from there wrap past the start to the last tip,
        // settings.
        assertTrue(tip(tips).startsWith("While a video plays, tap the middle"));
        tips.findViewById(R.id.next).performClick();
        assertTrue(tip(tips).startsWith("Tap the bottom right corner"));
        tips.findViewById(R.id.previous).performClick();
        tips.findViewById(R.id.previous).performClick();
        assertTrue(tip(tips).startsWith("Menu \u2192 Settings"));
        assertNull(shadowOf(launch).getNextStartedActivity());

        tips.findViewById(R.id.close).performClick();
        idle();
        // Closing stores the tip on screen as last_tip and every tip shown as space-separated keys
        // in seen_tips; their order isn't fixed, so the test compares sets.
        assertEquals("settings", prefs.getString("last_tip", null));
        assertEquals(Set.of("center_tap", "feature_menu", "settings"),
                Set.of(prefs.getString("seen_tips", "").split(" ")));
        assertOpened(launch, Choose.class);
    }

    @Test
    public void unseenTipsComeFirstThenAfterTheLastOneShown() {
        returning(75);
        // With center_tap and drag seen, the first unseen tip by priority is feature_menu. Next
        // skips the seen drag to keys, and going back twice from keys passes feature_menu and
        // wraps to drag, since seen tips sort after unseen ones.
        prefs.edit().putString("seen_tips", "center_tap drag").commit();
        launch();
        Dialog tips = dialog();
        assertTrue(tip(tips).startsWith("Tap the bottom right corner"));   // feature_menu, priority 1
        tips.findViewById(R.id.next).performClick();
        assertTrue(tip(tips).startsWith("With a keyboard"));               // keys, the next unseen
        tips.findViewById(R.id.previous).performClick();
        tips.findViewById(R.id.previous).performClick();
        assertTrue(tip(tips).startsWith("Drag left or right"));            // seen ones come last

        String all = "center_tap feature_menu drag keys bookmarks playlists settings";
        // With every tip seen, the dialog starts with the tip after last_tip in the order of all:
        // keys is followed by bookmarks, settings wraps to center_tap, and an unknown key also
        // falls back to center_tap.
        String[][] lastAndFirst = {{"keys", "Set bookmarks"}, {"settings", "While a video plays"},
                {"gone", "While a video plays"}};
        for (String[] c : lastAndFirst) {
            prefs.edit().putString("seen_tips", all).putString("last_tip", c[0]).commit();
            launch();
            assertTrue(c[0], tip(dialog()).startsWith(c[1]));
        }
    }

    @Test
    public void rKeyClearsTheSeenTips() {
        returning(75);
        prefs.edit().putString("seen_tips", "center_tap feature_menu drag keys bookmarks playlists settings")
                .putString("last_tip", "keys").commit();
        launch();
        Dialog tips = dialog();
        // R removes seen_tips at once, before the dialog closes, and the next launch begins again
        // with the first tip by priority.
        tips.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        assertFalse(prefs.contains("seen_tips"));
        tips.findViewById(R.id.close).performClick();
        idle();

        launch();
        Dialog again = dialog();
        assertTrue(tip(again).startsWith("While a video plays"));
    }

    @Test
    public void tipsOffOpensTheListDirectly() {
        returning(75);
        // With pref_show_tips false a returning user gets no dialog at all.
        prefs.edit().putBoolean("pref_show_tips", false).commit();
        Launch launch = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertOpened(launch, Choose.class);
    }

    @Test
    public void fullVersionInstalledShowsUninstallNoticeThenTheList() {
        PackageInfo full = new PackageInfo();
        // A package under the full version's name is enough for the notice, even with no prior
        // preferences; the list opens only after its button is pressed.
        full.packageName = "com.torderex.videoplayerfull";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
        Launch launch = launch();

        AlertDialog notice = (AlertDialog) dialog();
        assertEquals("Uninstall the Trial Version", shadowOf(notice).getTitle().toString());
        assertNull(shadowOf(launch).getNextStartedActivity());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertOpened(launch, Choose.class);
    }
}
