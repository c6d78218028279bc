/*
 * Tests the "resume last video" launcher shortcut from both ends: first the activity hands back a
 * shortcut when a launcher asks for one, then that shortcut is opened. `played` sets up the state
 * the shortcut reads. It writes a real video file, records it as the last played one, and can
 * store a saved position. Each test then reads the activity the opened shortcut started and the
 * latest toast, covering resume at a position, start from zero, a deleted file and nothing played
 * yet.
 */
package com.torderex.videoplayer.activity;

import static com.torderex.videoplayer.ConfigByIntent.INTENT_INTERNAL_LAUNCH;
import static com.torderex.videoplayer.ConfigByIntent.INTENT_START_AT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.VideoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResumeLastVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Asks for the shortcut as a launcher does, then opens it as a tap on it does. */
    private Activity tapShortcut() {
        // An `ACTION_CREATE_SHORTCUT` launch must finish at once with `RESULT_OK` and a result
        // intent carrying the shortcut's name, icon and target intent.
        Activity maker = Robolectric.buildActivity(ResumeLastVideo.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, ResumeLastVideo.class)).setup().get();
        assertTrue(maker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        Intent made = shadowOf(maker).getResultIntent();
        assertEquals("Act 1 Resume Video", made.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = made.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getPackageName(), icon.packageName);
        Intent shortcut = made.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The target intent is opened exactly as the launcher would open it when the shortcut is
        // tapped; that launch must finish too, since it only hands off to another screen.
        Activity opened = Robolectric.buildActivity(ResumeLastVideo.class, shortcut).setup().get();
        assertTrue(opened.isFinishing());
        // The finished activity is returned so callers can see what it started, through
        // `getNextStartedActivity`.
        return opened;
    }

    private File played(String name, Integer pos) throws Exception {
        // Creates a 95 000 ms video file under the temp dir in a `last` folder.
        File f = Device.mp4(new File(new File(System.getProperty("java.io.tmpdir"), "last"), name), 95000);
        new VideoUtil(app).setLastPlayedVideo(f.getPath());
        // A null `pos` leaves no position stored, which is the case where playback has to start
        // from the beginning.
        if (pos != null) {
            // The position is stored under the per-file key that `VideoUtil` derives, and `commit`
            // writes it before the shortcut runs.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(VideoUtil.getLastPosPref(f), pos).commit();
        }
        return f;
    }

    @Test
    public void shortcutOpensTheLastVideoAtItsLastPosition() throws Exception {
        File river = played("river.mp4", 30000);
        Intent play = shadowOf(tapShortcut()).getNextStartedActivity();

        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(river), play.getData());
        // The saved 30 000 ms position comes through as the start offset, and the internal launch
        // flag marks the `Play` intent as coming from the app itself.
        assertEquals(30000, play.getIntExtra(INTENT_START_AT, -1));
        assertTrue(play.getBooleanExtra(INTENT_INTERNAL_LAUNCH, false));
        assertEquals("Resuming " + river, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoStoredPositionItStartsFromTheBeginning() throws Exception {
        played("sky.mp4", null);
        Intent play = shadowOf(tapShortcut()).getNextStartedActivity();
        // A default of 0 lets this pass whether the extra is missing or set to 0; both mean
        // playback starts from the beginning.
        assertEquals(0, play.getIntExtra(INTENT_START_AT, 0));
    }

    @Test
    public void aLastVideoThatIsGoneIsReported() throws Exception {
        File gone = played("gone.mp4", 30000);
        gone.delete();
        // The last-played path is still recorded, but the file is gone, so nothing is started and
        // a toast names the missing path.
        assertNull(shadowOf(tapShortcut()).getNextStartedActivity());
        assertEquals("Couldn't find the last video: " + gone, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNothingPlayedYetItSaysSoAndOpensTheList() {
        // No `played` call is made, so no last video is recorded, and the shortcut falls back to
        // opening the video list.
        Intent next = shadowOf(tapShortcut()).getNextStartedActivity();
        assertEquals(Choose.class.getName(), next.getComponent().getClassName());
        assertEquals("There is no prior video to resume; play one first.", ShadowToast.getTextOfLatestToast());
    }
}
