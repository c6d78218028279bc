/*
 * Checks under Robolectric how the lines of a bookmark file map to numbered slots and are written
 * back. It also checks how PlayConfig is filled first from the default shared preferences and then
 * from intent extras, including how unknown enum names are handled at each stage.
 */
package com.torderex.videoplayer;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BookmarksAndConfigTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bookmarkSlotsFollowFileLinesAndSurviveRewrite() throws Exception {
        File f = tmp.newFile("v.mp4.bkm");
        // Four lines: a good one, an empty one, one whose position is not a number, and a position
        // with no label.
        Files.write(f.toPath(), "1000\tOne\n\nabc\tBad\n4000\n".getBytes(StandardCharsets.UTF_8));
        Bookmarks b = new Bookmarks(f, 6);
        // Line n is slot n. The empty and unparsable lines leave slots 1 and 2 empty, slot 6 lies
        // past the six slots 0 to 5, and only the two good lines count.
        assertEquals("One", b.getBookmark(0).getLabel());
        assertNull(b.getBookmark(1));
        assertNull(b.getBookmark(2));
        assertEquals(3, b.getBookmark(3).getIndex());
        assertNull(b.getBookmark(6));
        assertEquals(2, b.getNumBookmarks());
        b.setBookmark(b.new Bookmark(4, 5000, "Five"));
        b.writeBookmarks();
        // One line per slot, all six of them: empty slots become empty lines, the unlabelled
        // bookmark keeps its tab, and the bad line is not kept.
        assertEquals(Arrays.asList("1000\tOne", "", "", "4000\t", "5000\tFive", ""), Files.readAllLines(f.toPath()));
        // Read back with more slots, the new bookmark stays in slot 4.
        assertEquals(5000, new Bookmarks(f, 20).getBookmark(4).getPos());
    }

    @Test
    public void intentExtrasOverridePreferencesAndUnknownNamesFallBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_timer_format), "Remaining")
                .putString(context.getString(R.string.pref_end_play_action), "Never").commit();
        PlayConfig config = new PlayConfig();
        // The playlist is set before the read because the last-position key is built from the
        // current video's path, index 0 here.
        config.playlist = new String[] { "/videos/a.mp4" };
        ConfigByPrefs.updateConfigWithSharedPreferences(config, context);
        assertEquals(PlayConfig.TimerFormat.Remaining, config.timerFormat);
        // "Never" names no action, so the default Wait is taken.
        assertEquals(PlayConfig.EndPlayAction.Wait, config.endPlayAction);
        assertEquals("last_pos_/videos/a.mp4", config.prefLastPos);
        Bundle extras = new Bundle();
        extras.putString(ConfigByIntent.INTENT_TIMER_FORMAT, "Countdown");
        extras.putString(ConfigByIntent.INTENT_END_PLAY_ACTION, "Select");
        ConfigByIntent.updateConfigWithIntentExtras(config, extras);
        // An unknown intent value does not keep the stored Remaining; it yields the default
        // ElapsedTotal.
        assertEquals(PlayConfig.TimerFormat.ElapsedTotal, config.timerFormat);
        assertEquals(PlayConfig.EndPlayAction.Select, config.endPlayAction);
    }
}
