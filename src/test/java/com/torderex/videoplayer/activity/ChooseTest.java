/*
 * Drives the video chooser through Robolectric. setUp builds a folder of small video files with
 * chosen durations, padding and modification days, writes a bookmark file beside one, and hands
 * the folder to Device.install. Each test then stores preferences and opens the chooser through
 * launch() or open(). Helpers read the on-screen rows back as titles or pipe-joined texts, tap and
 * long-press rows, work the latest dialog and select options-menu items, running the main looper
 * after each action so posted work lands first. Started intents and results are checked against
 * the files, so the assertions rest on the sizes and days fixed in setUp.
 */
package com.torderex.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The video list as Launch opens it, over a folder of videos in the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChooseTest {
    /**
     * Intent extra keys read from the intents the chooser starts: the joined playlist paths and
     * the start position in milliseconds.
     */
    private static final String PLAYLIST = "com.torderex.videoplayer.Playlist";
    private static final String START_AT = "com.torderex.videoplayer.StartAt";
    /**
     * Two separate roots: tmp holds the folder the list scans, and phone is a second folder that
     * only the pick test registers through setPhoneFolder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public TemporaryFolder phone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * river, sky and clip are the Movies files most tests act on; bkm is the bookmark file beside
     * river, which rename must move and delete must remove.
     */
    private File dir, river, sky, clip, bkm;
    /**
     * Set by open(); controller drives lifecycle restart cycles and choose is the live activity
     * the helpers query.
     */
    private ActivityController<Choose> controller;
    private Choose choose;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Arguments are duration in ms, zero bytes appended, and modification day; days 2, 4, 3
        // and 5 give the four listed videos distinct dates for the date sorts.
        river = video("Movies/Big River.mp4", 95000, 2000000, 2);
        sky = video("Movies/Night Sky.mp4", 3725000, 500000, 4);
        // A duration of -1 writes no MP4 data, so clip.wmv is 3000 zero bytes with no readable
        // duration.
        clip = video("Movies/clip.wmv", -1, 3000, 3);
        video("Camera/birthday.mp4", 42000, 10000, 5);
        // secret.mp4 is hidden by the ignore file created next, and song.mp3 only shows when music
        // is shown, so the default list has four rows.
        video("Hidden/secret.mp4", 10000, 0, 1);
        new File(dir, "Hidden/.act1ignore").createNewFile();
        video("Music/song.mp3", 60000, 0, 1);
        // The bookmark file is named by appending .bkm to the full video path.
        bkm = new File(river.getPath() + ".bkm");
        try (FileWriter w = new FileWriter(bkm)) {
            // Each line holds a position in ms, a tab and a label; the blank middle line becomes
            // slot 2, shown as an empty slot, and Bridge lands in slot 3.
            w.write("30000\tOpening\n\n62000\tBridge\n");
        }
        Device.install(dir);
        // Storage permissions are granted up front; the permission tests deny read again
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** An MP4 of the duration (or, for -1, other bytes), padded, modified on Jan (day) 2025. */
    private File video(String name, int ms, int pad, int day) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // A negative duration skips the MP4 body, leaving only the padding.
        if (ms >= 0) {
            Device.mp4(f, ms);
        }
        // Append mode puts the zeros after the MP4 data, growing the size without changing the
        // duration.
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(new byte[pad]);
        }
        Calendar c = Calendar.getInstance();
        // Noon on the given day; only the day differs between files, and it is what the date
        // column and date sorts read.
        c.set(2025, Calendar.JANUARY, day, 12, 0);
        f.setLastModified(c.getTimeInMillis());
        return f;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Preference key under which a file's last position in ms is stored, built from the full path.
     */
    private String lastPos(File f) {
        return "last_pos_" + f;
    }

    /** Launch, past welcome, release notes and tips, opens Choose. */
    private Choose launch() {
        // These preferences let Launch skip its first-run screens, so its next started activity is
        // the chooser.
        prefs().edit().putBoolean("pref_finished_welcome", true).putBoolean("pref_show_tips", false)
                .putInt("pref_last_version_launched", 75).commit();
        Robolectric.buildActivity(Launch.class).setup();
        // Launch only starts the chooser intent; open() builds Choose from that intent so the test
        // sees the real launch extras.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private Choose open(Intent intent) {
        // setup() runs create, start and resume; the idle after it lets posted list loading finish
        // before rows are read.
        controller = Robolectric.buildActivity(Choose.class, intent).setup();
        idle();
        return choose = controller.get();
    }

    private static void idle() {
        // Runs all queued main-looper work; helpers call it after each action so dialogs, toasts
        // and list rebuilds are in place for the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AbsListView list() {
        View flat = choose.findViewById(R.id.list);
        // In folder mode the flat list is hidden and the grouped list with id elist holds the
        // rows, so callers get whichever one is on screen.
        return (AbsListView) (flat.getVisibility() == View.VISIBLE ? flat : choose.findViewById(R.id.elist));
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so a row off screen would not appear; the tall h2000dp
        // screen set on the class leaves room for the short lists used here.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        // indexOf gives -1 for a missing title and getChildAt(-1) then returns null, so a wrong
        // title fails later on a null view.
        return list().getChildAt(rows().indexOf(title));
    }

    /** The row's visible, non-empty texts, each followed by '|'. */
    private static String text(View v) {
        // A hidden view drops its whole subtree, so a GONE mark or detail line adds no text.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty TextViews add nothing, so no empty fields appear between pipes.
        String s = v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "";
        // Children are visited depth first in layout order, which fixes the field order in the
        // asserted strings.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private void tap(String title) {
        View v = row(title);
        // The position comes from the list itself, so the item click listener receives the adapter
        // position a real tap would give.
        list().performItemClick(v, list().getPositionForView(v), 0);
        idle();
    }

    /** Long-presses the row and returns its context menu's items. */
    private List<String> longPress(String title) {
        // The assert fails the test when the list offers no context menu for that row.
        assertTrue(list().showContextMenuForChild(row(title)));
        idle();
        return items();
    }

    private static AlertDialog dialog() {
        // Every dialog used here is an AlertDialog, so the latest one is cast to reach its
        // buttons, title and list adapter.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items() {
        List<String> items = new ArrayList<>();
        // Labels are read through the dialog's adapter with toString(), so context menus and list
        // dialogs are read the same way.
        for (int i = 0; i < shadowOf(dialog()).getAdapter().getCount(); i++) {
            items.add(shadowOf(dialog()).getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Taps a list item of the dialog on top (a context menu's, the sort's, the bookmarks'). */
    private static void pick(String item) {
        // Selects by exact label, so tests read like the menu wording and break if it changes.
        shadowOf(dialog()).clickOnItem(items().indexOf(item));
        idle();
    }

    private static void button(int which) {
        // which is a button constant such as BUTTON_POSITIVE; the click runs the dialog's handler
        // and idle lets its effects land.
        dialog().getButton(which).performClick();
        idle();
    }

    private static void type(String text) {
        // The rename and shortcut dialogs share the name_input field.
        EditText field = (EditText) dialog().findViewById(R.id.name_input);
        field.setText(text);
    }

    private MenuItem item(int id) {
        Menu menu = shadowOf(choose).getOptionsMenu();
        // onPrepareOptionsMenu runs first so item visibility reflects the current mode and
        // playlist state.
        choose.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void menu(int id) {
        // Checking visibility first makes a test fail when it selects an item the user could not
        // see.
        assertTrue(item(id).isVisible());
        choose.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(id));
        idle();
    }

    private Intent started() {
        // Takes a recorded started intent, or null when none remain, which is how tests check that
        // nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertPlays(File f, Integer startAt, Intent play) {
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(f), play.getData());
        assertTrue(play.getBooleanExtra("com.torderex.videoplayer.InternalLaunch", false));
        // A null startAt asserts that the START_AT extra is absent.
        assertEquals(startAt, play.getExtras().get(START_AT));
    }

    private String paths(File... files) {
        String s = "";
        for (File f : files) {
            // Paths are joined with the same separator the PLAYLIST extra carries, in the given
            // order, so an order mismatch fails.
            s += (s.isEmpty() ? "" : "<&'>") + f;
        }
        return s;
    }

    @Test
    public void listShowsEachReadableVideoWithItsMarksAndDetails() {
        // Details and music are on, and a saved 65000 ms for Night Sky replaces its Playable mark
        // with Resume: 01:05.
        prefs().edit().putBoolean("pref_detailed_video_list", true).putBoolean("pref_show_music", true)
                .putInt(lastPos(sky), 65000).commit();
        launch();
        // Rows sort by name ignoring case by default; secret.mp4 stays out because of the ignore
        // file.
        assertEquals(Arrays.asList("Big River.mp4", "birthday.mp4", "clip.wmv", "Night Sky.mp4", "song.mp3"), rows());
        // 95000 ms shows as 01:35, and 2 bookmarks counts the non-empty lines; sizes and rates
        // count in 1024s, so about 2000000 bytes gives 1.9MB, and times 8 over 95 s gives 164kb/s.
        assertEquals("Big River.mp4|Playable|1.9MB, 1/2/25|01:35, 2 bookmarks|164kb/s|", text(row("Big River.mp4")));
        // 3725000 ms is 3725 s, shown in hour form as 1:02:05; about 500000 bytes over 3725 s
        // comes to 1kb/s.
        assertEquals("Night Sky.mp4|Resume: 01:05|488.5KB, 1/4/25|1:02:05|1kb/s|", text(row("Night Sky.mp4")));
        // No readable duration, so there is no time or rate line, and the WMV warning takes the
        // mark's place.
        assertEquals("clip.wmv|Unknown; Some phones do poorly with WMV video|2.9KB, 1/3/25|", text(row("clip.wmv")));
        // With no padding the file is only the MP4 body, 236 bytes, which rounds to 0kb/s over 60
        // s.
        assertEquals("song.mp3|Playable|236B, 1/1/25|01:00|0kb/s|", text(row("song.mp3")));

        prefs().edit().putBoolean("pref_show_music", false).commit();
        // A stop-and-restart cycle is enough for the list to pick up the changed music setting.
        controller.pause().stop().restart().start().resume();
        idle();
        assertFalse(rows().contains("song.mp3"));
    }

    @Test
    public void aMediaChangeAfterRestartsRebuildsTheListOnce() {
        launch();
        // Two restart cycles run before observing, so the single rebuild checked below rules out
        // one rebuild per cycle.
        controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
        idle();
        int[] rebuilds = { 0 };
        // Registered on the live adapter after the restarts, counting every change notification it
        // sends.
        list().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuilds[0]++;
            }
        });
        // Reports a change to external videos through the content resolver, as the media store
        // would.
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        idle();
        assertEquals(1, rebuilds[0]);
    }

    @Test
    public void playabilityMarksFollowDurationPositionAndWarningsSetting() throws Exception {
        // broken.mkv holds only 100 zero bytes; mp4inside.wmv holds real MP4 data under a WMV
        // name.
        video("Movies/broken.mkv", -1, 100, 1);
        video("Movies/mp4inside.wmv", 42000, 0, 1);
        // A saved position for clip, whose duration cannot be read.
        prefs().edit().putInt(lastPos(clip), 5000).commit();
        launch();
        // An unreadable non-WMV file gets the generic unknown mark.
        assertTrue(text(row("broken.mkv")).startsWith("broken.mkv|Unknown; may cause problems|"));
        // The WMV warning shows even when the duration is readable.
        assertTrue(text(row("mp4inside.wmv")).contains("|Unknown; Some phones do poorly with WMV video|"));
        // With warnings on, the warning outranks clip's saved position.
        assertTrue(text(row("clip.wmv")).contains("|Unknown; Some phones do poorly with WMV video|"));

        prefs().edit().putBoolean("pref_show_playability_warnings", false).commit();
        launch();
        // With warnings off, the readable WMV shows Playable, and clip shows its 5000 ms as
        // Resume: 00:05 despite having no duration.
        assertTrue(text(row("mp4inside.wmv")).startsWith("mp4inside.wmv|Playable|"));
        assertTrue(text(row("clip.wmv")).startsWith("clip.wmv|Resume: 00:05|"));
    }

    @Test
    public void locationIsAPathPrefixAndAct1ignoreCanBeTurnedOff() {
        // Spaces around the value are trimmed and the rest matches as a path prefix, so the Mov
        // prefix takes in the Movies folder only.
        prefs().edit().putString("pref_video_location", " " + dir + "/Mov ").commit();
        launch();
        assertEquals(Arrays.asList("Big River.mp4", "clip.wmv", "Night Sky.mp4"), rows());

        // An empty location lifts the limit, and turning off the ignore-file setting brings
        // secret.mp4 back.
        prefs().edit().putString("pref_video_location", "").putBoolean("pref_observe_act1ignore", false).commit();
        launch();
        assertTrue(rows().contains("secret.mp4"));
    }

    @Test
    public void noVideosViewTellsWhyTheListIsEmpty() {
        // For a folder with no videos, the message names that folder and the flat list is hidden.
        prefs().edit().putString("pref_video_location", "/nowhere").commit();
        launch();
        String shown = ((TextView) choose.findViewById(R.id.novids_text)).getText().toString();
        assertTrue(shown, shown.startsWith("No videos were found in the folder /nowhere."));
        assertEquals(View.GONE, choose.findViewById(R.id.list).getVisibility());

        prefs().edit().putString("pref_video_location", "").commit();
        // Installing an empty subfolder with no location set leaves nothing to list, giving the
        // generic text.
        Device.install(new File(dir, "Empty"));
        launch();
        assertEquals(choose.getString(R.string.novids_text),
                ((TextView) choose.findViewById(R.id.novids_text)).getText().toString());

        // With read denied the chooser asks for it, and a denial answer swaps in the no-read text.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        String[] asked = shadowOf(choose).getLastRequestedPermission().requestedPermissions;
        choose.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(choose.getString(R.string.noread_text),
                ((TextView) choose.findViewById(R.id.novids_text)).getText().toString());
        assertEquals(View.VISIBLE, choose.findViewById(R.id.novids).getVisibility());
    }

    @Test
    public void grantingStorageReadWhenAskedListsTheVideos() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        String[] asked = shadowOf(choose).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // The grant is set on the app before the result is reported; idle then runs the load,
        // giving the four default rows.
        shadowOf(app).grantPermissions(asked);
        choose.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        assertEquals(4, rows().size());
    }

    @Test
    public void folderViewGroupsByFolderAndIsRemembered() {
        launch();
        // Folder view shows a toast and groups rows by parent folder; Hidden and Music stay out as
        // in the flat list.
        menu(R.id.mi_folder_view);
        assertEquals("Now showing videos by folders.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Camera", "Movies"), rows());
        // Movies sums river, sky and clip, about 2000000 + 500000 + 3000 bytes, which is 2.4MB in
        // 1024 units.
        assertEquals("Movies|3|videos,|2.4MB|" + dir + "/Movies|", text(row("Movies")));
        // Tapping the group expands it, and the video inside then plays with no start position.
        tap("Movies");
        tap("Night Sky.mp4");
        assertPlays(sky, null, started());

        // A fresh launch keeps folder mode, and its menu offers only the other view.
        launch();
        assertEquals(Arrays.asList("Camera", "Movies"), rows());
        assertFalse(item(R.id.mi_folder_view).isVisible());
        menu(R.id.mi_list_view);
        assertEquals(4, rows().size());
        // Switching back stores list mode as 0.
        assertEquals(0, prefs().getInt("pref_list_mode", -1));
    }

    @Test
    public void sortOffersSixOrdersThatApplyAtOnceAndAreRemembered() {
        launch();
        // Rows follow the sort dialog's order: name, name reversed, newest first (days 5, 4, 3,
        // 2), oldest first, smallest first (clip's 3000 bytes up to river's 2MB), and largest
        // first.
        String[][] orders = {
                { "Big River.mp4", "birthday.mp4", "clip.wmv", "Night Sky.mp4" },
                { "Night Sky.mp4", "clip.wmv", "birthday.mp4", "Big River.mp4" },
                { "birthday.mp4", "Night Sky.mp4", "clip.wmv", "Big River.mp4" },
                { "Big River.mp4", "clip.wmv", "Night Sky.mp4", "birthday.mp4" },
                { "clip.wmv", "birthday.mp4", "Night Sky.mp4", "Big River.mp4" },
                { "Big River.mp4", "Night Sky.mp4", "birthday.mp4", "clip.wmv" } };
        for (int i = 0; i < orders.length; i++) {
            menu(R.id.mi_sort);
            assertEquals(Arrays.asList(choose.getResources().getStringArray(R.array.pref_list_sort_entries)), items());
            // Index i picks the i-th order, and the rows must change without leaving the screen.
            shadowOf(dialog()).clickOnItem(i);
            idle();
            assertEquals(Arrays.asList(orders[i]), rows());
        }
        // The last choice, largest first, survives a new launch.
        launch();
        assertEquals(Arrays.asList(orders[5]), rows());
    }

    @Test
    public void tapOpensPlayAtTheLastPositionAndRecordsTheVideo() {
        // With no resume setting stored, a tap starts at the saved 30000 ms and records the path
        // as last_played.
        prefs().edit().putInt(lastPos(river), 30000).commit();
        launch();
        tap("Big River.mp4");
        assertPlays(river, 30000, started());
        assertEquals(river.getPath(), prefs().getString("last_played", null));
        // Returning from Play keeps list mode, so folder view is still offered.
        controller.pause().stop().restart().start().resume();
        assertTrue(item(R.id.mi_folder_view).isVisible());
    }

    @Test
    public void contextMenuPlaysFromTheChosenPosition() {
        // Resume on play is off, so taps start from the beginning and the saved position is
        // offered only in the context menu.
        prefs().edit().putBoolean("pref_resume_on_play", false).putInt(lastPos(river), 30000).commit();
        launch();
        tap("Big River.mp4");
        assertPlays(river, null, started());
        // Night Sky has no bookmark file, so its menu lacks the bookmark entry.
        assertFalse(longPress("Night Sky.mp4").contains("Seek to Bookmark..."));
        dialog().dismiss();

        longPress("Big River.mp4");
        pick("Resume playing at 00:30");
        assertPlays(river, 30000, started());
        longPress("Big River.mp4");
        pick("Play from Beginning");
        assertPlays(river, null, started());
        longPress("Big River.mp4");
        pick("Seek to Bookmark...");
        // The bookmark list shows 20 slots; slot 2 is the file's blank line, and slot 3 holds
        // 62000 ms, shown as 01:02.
        assertEquals(20, items().size());
        assertEquals("2: <empty slot>", items().get(1));
        pick("3: 01:02 Bridge");
        assertPlays(river, 62000, started());
        longPress("Big River.mp4");
        pick("Seek to Bookmark...");
        // Choosing an empty slot starts nothing.
        pick("2: <empty slot>");
        assertNull(started());
    }

    @Test
    public void playlistCollectsVideosThenPlaysThemOnce() {
        launch();
        // The play item stays hidden until something is added to the playlist.
        assertFalse(item(R.id.mi_play_playlist).isVisible());
        longPress("Night Sky.mp4");
        pick("Add to Playlist");
        // Once the playlist holds a video, plain taps add to it instead of playing; 3725000 +
        // 95000 ms gives 1:03:40.
        assertEquals("1 videos in playlist, total time 1:02:05.", ShadowToast.getTextOfLatestToast());
        tap("Big River.mp4");
        assertEquals("2 videos in playlist, total time 1:03:40.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        menu(R.id.mi_play_playlist);
        Intent play = started();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        // Play gets the paths in the order added, and the playlist then empties, so the next tap
        // plays clip directly.
        assertEquals(paths(sky, river), play.getStringExtra(PLAYLIST));
        assertFalse(item(R.id.mi_play_playlist).isVisible());
        tap("clip.wmv");
        assertPlays(clip, null, started());
    }

    @Test
    public void groupsJoinOrPlayAsPlaylistAndClearEmptiesIt() {
        // Mode 1 is folder view, so rows are folders and the context menu acts on the whole group.
        prefs().edit().putInt("pref_list_mode", 1).commit();
        launch();
        longPress("Movies");
        pick("Add Group to Playlist");
        // The group adds river, clip and sky; clip has no duration, so the total stays 1:03:40.
        assertEquals("3 videos in playlist, total time 1:03:40.", ShadowToast.getTextOfLatestToast());
        assertTrue(item(R.id.mi_clear_playlist).isVisible());
        menu(R.id.mi_clear_playlist);
        assertFalse(item(R.id.mi_play_playlist).isVisible());
        assertFalse(item(R.id.mi_clear_playlist).isVisible());
        longPress("Movies");
        pick("Play Group as Playlist");
        // Playing the group sends its videos to Play in name order, ignoring case.
        assertEquals(paths(river, clip, sky), started().getStringExtra(PLAYLIST));
    }

    @Test
    public void deleteAfterConfirmingRemovesFileBookmarksAndRow() {
        launch();
        longPress("clip.wmv");
        pick("Delete");
        // Cancelling leaves the file in place.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(clip.exists());

        longPress("Big River.mp4");
        pick("Delete");
        // The confirmation names the full path.
        assertEquals("Are you sure you want to delete the file '" + river + "'?", shadowOf(dialog()).getMessage());
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(river.exists());
        // Confirming also removes the .bkm beside the video, and the row disappears.
        assertFalse(bkm.exists());
        assertEquals(Arrays.asList("birthday.mp4", "clip.wmv", "Night Sky.mp4"), rows());
    }

    @Test
    public void renameKeepsTheExtensionAndMovesTheBookmarks() {
        launch();
        longPress("Big River.mp4");
        pick("Rename");
        // The field holds the name without its extension, which rename keeps.
        assertEquals("Big River", ((EditText) dialog().findViewById(R.id.name_input)).getText().toString());
        type("Wide River");
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(river.exists());
        assertTrue(new File(dir, "Movies/Wide River.mp4").exists());
        assertTrue(new File(dir, "Movies/Wide River.mp4.bkm").exists());
        // The list is checked after a restart cycle, where the renamed file appears in name order.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(Arrays.asList("birthday.mp4", "clip.wmv", "Night Sky.mp4", "Wide River.mp4"), rows());
    }

    @Test
    public void renameSplitsAtTheLastDotAndIgnoresAnEmptyOrTakenName() throws Exception {
        File part = video("Movies/clip.part1.mp4", 1000, 0, 1);
        launch();
        longPress("clip.part1.mp4");
        pick("Rename");
        // Only the text after the last dot is the extension, so clip.part1 stays in the field.
        assertEquals("clip.part1", ((EditText) dialog().findViewById(R.id.name_input)).getText().toString());
        // An empty name leaves the file as it is.
        type("");
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(part.exists());
        longPress("clip.part1.mp4");
        pick("Rename");
        type("whole");
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(dir, "Movies/whole.mp4").exists());

        long size = river.length();
        longPress("Night Sky.mp4");
        pick("Rename");
        // Renaming to a taken name shows a failure toast and changes neither file, which river's
        // unchanged length confirms.
        type("Big River");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sorry, rename didn't work!", ShadowToast.getTextOfLatestToast());
        assertTrue(sky.exists());
        assertEquals(size, river.length());
    }

    private Intent chosen(Intent chooser) {
        // Share, feedback and web links go through a chooser, whose EXTRA_INTENT holds the real
        // intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareFeedbackWebLinksAndBuyStartTheirIntents() {
        launch();
        longPress("Big River.mp4");
        pick("Share");
        Intent share = chosen(started());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a media-store content URI; its trailing numeric id is stripped before
        // comparing.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), uri.toString().replaceFirst("/\\d+$", ""));
        menu(R.id.mi_share);
        assertEquals("text/plain", chosen(started()).getType());
        menu(R.id.mi_feedback);
        Intent mail = chosen(started());
        assertEquals("message/rfc822", mail.getType());
        // Feedback mail goes to the support address, and its text carries the app version.
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Act 1 Version: 4.0.0"));
        // Each web link is a VIEW intent with an http address.
        for (int id : new int[] { R.id.mi_web_home, R.id.mi_web_faq, R.id.mi_web_howto, R.id.mi_web_facebook }) {
            menu(id);
            Intent web = chosen(started());
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("http", web.getData().getScheme());
        }
        // Buy starts its store search directly, with no chooser.
        menu(R.id.mi_buy);
        assertEquals("market://search?q=pname:com.torderex.videoplayerfull", started().getDataString());
    }

    @Test
    public void pickingForAnotherAppReturnsTheVideosContentUri() throws Exception {
        // memo.mp4 lives in the separate phone folder registered next, so picking reaches files
        // outside the main folder.
        File memo = Device.mp4(new File(phone.getRoot(), "memo.mp4"), 5000);
        Device.install(dir).setPhoneFolder(phone.getRoot());
        // GET_CONTENT for video puts the chooser in pick mode, with its own title and a context
        // menu without playlist or share.
        open(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").setClass(app, Choose.class));
        assertEquals("Act 1 - Select a Video", choose.getTitle().toString());
        List<String> menu = longPress("Night Sky.mp4");
        assertFalse(menu.contains("Add to Playlist"));
        assertFalse(menu.contains("Share"));
        dialog().dismiss();
        tap("Night Sky.mp4");
        // A tap finishes with the pick instead of playing.
        assertPicked(sky);

        // A fresh pick-mode chooser lists the phone-folder file as well.
        open(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").setClass(app, Choose.class));
        tap("memo.mp4");
        assertPicked(memo);
    }

    private void assertPicked(File f) {
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        // The result's data URI must resolve through the content resolver to a row whose DATA
        // column is the file's path.
        try (Cursor c = app.getContentResolver().query(shadowOf(choose).getResultIntent().getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(f.getPath(), c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
        }
    }

    @Test
    public void shortcutForAVideoOrACollectedPlaylist() {
        // In CREATE_SHORTCUT mode a tap asks for a shortcut name, prefilled with the file name.
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, Choose.class);
        open(request);
        tap("Night Sky.mp4");
        assertEquals("Night Sky.mp4", ((EditText) dialog().findViewById(R.id.name_input)).getText().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        // Confirming returns the name, a Play intent for the file and the shortcut icon, and
        // finishes the activity.
        Intent result = shadowOf(choose).getResultIntent();
        assertTrue(choose.isFinishing());
        assertEquals("Night Sky.mp4", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Uri.fromFile(sky), launch.getData());
        assertEquals(Play.class.getName(), launch.getComponent().getClassName());
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertTrue(icon.resourceName.endsWith("drawable/play_shortcut"));

        open(request);
        // Save shortcut stays hidden until the playlist holds videos.
        assertFalse(item(R.id.mi_save_shortcut).isVisible());
        longPress("Night Sky.mp4");
        pick("Add to Playlist");
        // In this mode a tap also adds to the started playlist, and the play item stays hidden.
        tap("clip.wmv");
        assertFalse(item(R.id.mi_play_playlist).isVisible());
        menu(R.id.mi_save_shortcut);
        // The playlist shortcut defaults to My Playlist, and its intent carries the paths in the
        // order added.
        assertEquals("My Playlist", ((EditText) dialog().findViewById(R.id.name_input)).getText().toString());
        type("Evening");
        button(AlertDialog.BUTTON_POSITIVE);
        result = shadowOf(choose).getResultIntent();
        assertEquals("Evening", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(paths(sky, clip), launch.getStringExtra(PLAYLIST));
    }

    @Test
    public void streamUrlOpensPlayWithTheAddressTyped() {
        launch();
        menu(R.id.mi_stream);
        ((EditText) dialog().findViewById(R.id.url_input)).setText("http://example.com/v.mp4");
        // The typed address becomes Play's data unchanged.
        button(AlertDialog.BUTTON_POSITIVE);
        Intent play = started();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals("http://example.com/v.mp4", play.getDataString());
    }

    @Test
    public void aboutReleaseNotesWelcomeAndHelp() {
        launch();
        menu(R.id.mi_about);
        // About shows the version line; release notes open a dialog, while welcome and help start
        // activities.
        assertEquals("Version 4.0.0 Trial", ((TextView) dialog().findViewById(R.id.version)).getText().toString());
        menu(R.id.mi_release_notes);
        assertEquals("New in version 4.0.0", shadowOf(dialog()).getTitle().toString());
        menu(R.id.mi_welcome);
        assertEquals(Welcome.class.getName(), started().getComponent().getClassName());
        menu(R.id.mi_help);
        assertEquals(Help.class.getName(), started().getComponent().getClassName());
    }

    private void press(int key) {
        // A down event followed by an up event makes one key press.
        choose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        choose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle();
    }

    @Test
    public void mediaKeysResumeTheLastPlayedVideoOrSayWhyNot() {
        prefs().edit().putInt(lastPos(river), 30000).putBoolean("pref_resume_on_play", false).commit();
        launch();
        // With nothing played yet, the key only shows a toast.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("There is no prior video to resume; play one first.", ShadowToast.getTextOfLatestToast());
        tap("Big River.mp4");
        started();
        // After a tap records last_played, the camera key resumes it at the saved 30000 ms even
        // with resume on play off.
        press(KeyEvent.KEYCODE_CAMERA);
        assertEquals("Resuming Big River.mp4", ShadowToast.getTextOfLatestToast());
        assertPlays(river, 30000, started());

        File secret = new File(dir, "Hidden/secret.mp4");
        // last_played now names a file that exists but sits in the ignored Hidden folder;
        // play/pause reports it missing and starts nothing.
        prefs().edit().putString("last_played", secret.getPath()).commit();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Couldn't find the last video: " + secret, ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }
}
