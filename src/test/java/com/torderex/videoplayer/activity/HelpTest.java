/*
 * Drives Help from each of its three entry points under Robolectric: the video list's menu, the
 * list's empty-folder view and the player's menu. Each test builds the calling screen, triggers
 * the entry, takes the intent that screen started and hands it to help(), which checks the target
 * class and brings Help up. The first test also checks the loaded asset page and the up arrow in
 * the action bar. It then checks that the home item finishes Help while the list behind it keeps
 * running.
 */
package com.torderex.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

/** Help, opened from the list's menu, its no-videos view and the player's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Fails fast if the started intent names any other activity, then creates, starts and resumes
     * Help with that exact intent so its extras and data reach onCreate.
     */
    private static Help help(Intent intent) {
        assertEquals(Help.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Help.class, intent).setup().get();
    }

    @Test
    public void listMenuOpensHelpDocAndUpArrowClosesIt() throws Exception {
        // One 5000 ms file is enough for the list to have a row rather than its empty view.
        File videos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "videos");
        Device.mp4(new File(videos, "a.mp4"), 5000);
        Choose list = WelcomeTest.firstRunToList(videos);
        shadowOf(list).clickMenuItem(R.id.mi_help);
        Help help = help(shadowOf(list).getNextStartedActivity());

        WebView web = help.findViewById(R.id.help);
        // The page comes from the APK assets, so the test also opens the same asset and checks its
        // title to catch a missing or swapped file.
        assertEquals("file:///android_asset/help.xhtml", shadowOf(web).getLastLoadedUrl());
        try (InputStream doc = help.getAssets().open("help.xhtml")) {
            assertTrue(new String(doc.readAllBytes(), "UTF-8").contains("<title>Video Player Help</title>"));
        }
        assertTrue((help.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting Help again from inside Help must not close it; the next line checks the same
        // state without depending on what the click returns.
        assertFalse(shadowOf(help).clickMenuItem(R.id.mi_help) && help.isFinishing());
        assertFalse(help.isFinishing());
        // The up arrow arrives as android.R.id.home; handling it finishes Help only, so the list
        // behind stays open.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void noVideosViewOpensHelp() {
        // An existing but empty folder makes the list show its no-videos view instead of rows.
        File videos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none");
        videos.mkdirs();
        Choose list = WelcomeTest.firstRunToList(videos);
        View none = list.findViewById(R.id.novids);
        assertEquals(View.VISIBLE, none.getVisibility());
        none.findViewById(R.id.novids_help).performClick();
        help(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void playerMenuOpensHelp() throws Exception {
        File videos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one");
        Device.mp4(new File(videos, "a.mp4"), 5000);
        Choose list = WelcomeTest.firstRunToList(videos);
        ListView rows = list.findViewById(R.id.list);
        // Clicking the first row makes the list start Play; Robolectric doesn't launch started
        // activities, so the intent is built by hand on the next line.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Play play = Robolectric.buildActivity(Play.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(play).clickMenuItem(R.id.help);
        help(shadowOf(play).getNextStartedActivity());
    }
}
