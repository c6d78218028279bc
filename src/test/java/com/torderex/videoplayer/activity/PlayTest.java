/*
 * Drives Play end to end under Robolectric with a shadow media player. It opens the player from
 * the list, from other apps and from a playlist, then works it through keys, touch zones, menus,
 * dialogs and preferences. setUp creates a 95000 ms video in a temporary folder and records each
 * new ShadowMediaPlayer in decoder, so a test can fire errors at the latest player or read its
 * data source. open() brings Play up as the system would and delivers surfaceCreated by hand;
 * after that the helpers send input, idle the main looper and read views back. Seeks finish off
 * the main thread, so at(), playing() and ends() poll through waitFor() instead of asserting at
 * once.
 */
package com.torderex.videoplayer.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.VideoView;
import com.torderex.videoplayer.service.PlayService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Play as the list and other apps start it; every run shows the expired dialog first. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Prefix of the intent extras Play reads, such as StartAt, InternalLaunch and Playlist.
     */
    private static final String X = "com.torderex.videoplayer.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;
    private Play play;
    /**
     * Shadow of the player most recently created; setUp's listener replaces it whenever a new Play
     * makes one.
     */
    private ShadowMediaPlayer decoder;
    /**
     * Running event time for touch(), advanced one second per gesture.
     */
    private long touchTime;

    @Before
    public void setUp() throws Exception {
        // 95000 ms gives the "01:35" end time that ends() and several tests expect.
        video = Device.mp4(new File(tmp.getRoot(), "Movies/Big River.mp4"), 95000);
        Device.install(tmp.getRoot());
        // Set before any open(), so the listener sees the first player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> decoder = shadow);
    }

    @Test
    public void listRowOpensVideoAtItsStartBehindExpiredDialog() {
        // StartAt 30000 is honoured even while the expired dialog is up over the player.
        open(list(video).putExtra(X + "StartAt", 30000));
        AlertDialog expired = alert();
        assertEquals("Application Expired", title(expired));
        at(30000);
        playing();
        assertEquals("01:35", text(R.id.time_end));
        // The positive button sends the user to the market search for the full package and closes
        // the player.
        expired.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://search?q=pname:com.torderex.videoplayerfull",
                shadowOf(play).getNextStartedActivity().getDataString());
        assertTrue(play.isFinishing());
    }

    @Test
    public void viewOfFileFromAnotherAppResumesStoredPosition() {
        // The key is last_pos_ plus the file's path, the same key a list launch uses, so a VIEW of
        // that file resumes at 20000.
        prefs().edit().putInt("last_pos_" + video.getPath(), 20000).commit();
        open(view(Uri.fromFile(video).toString()));
        at(20000);
    }

    @Test
    public void mediaStoreUriPlaysItsFileAndUnknownIdCloses() {
        // Media store id 1 is expected to resolve to the test video's path; id 9 has no row, so
        // Play closes with a toast naming the intent.
        open(view("content://media/external/video/media/1"));
        ends("01:35");
        assertEquals(DataSource.toDataSource(video.getPath()), decoder.getDataSource());
        open(view("content://media/external/video/media/9"));
        assertTrue(play.isFinishing());
        assertEquals("Act 1 doesn't know how to handle the intent content://media/external/video/media/9",
                toast());
    }

    @Test
    public void streamPlaysWithoutFileFeatures() {
        // Streams get a 60000 ms duration from this provider; with no local file, bookmarks and
        // background playback are offered disabled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        open(view("rtsp://localhost/live"));
        ends("01:00");
        features();
        assertFalse(play.findViewById(R.id.feature_set_bookmark).isEnabled());
        assertFalse(play.findViewById(R.id.feature_play_in_background).isEnabled());
    }

    @Test
    public void playlistStepsThroughAndStopsAtItsEnds() throws IOException {
        // 3725000 ms is 1 h 2 min 5 s, which the end time shows with hours as "1:02:05".
        File second = Device.mp4(new File(tmp.getRoot(), "Movies/Night Sky.mp4"), 3725000);
        // The playlist is one string with the entries joined by "<&'>"; the first entry plays
        // first.
        open(new Intent(app, Play.class).putExtra(X + "InternalLaunch", true)
                .putExtra(X + "Playlist", video.getPath() + "<&'>" + second.getPath()));
        ends("01:35");
        // Previous is hidden on the first entry, and P there only reports it rather than moving.
        assertFalse(menu().findItem(R.id.previous).isVisible());
        key(KEYCODE_P);
        assertEquals("This is the first video.", action());
        playToEnd();  // completion moves on to the next entry
        ends("1:02:05");
        key(KEYCODE_N);
        assertEquals("This is the last video.", action());
        // Stepping uses the menu, the key and the on-screen button in turn, each moving by exactly
        // one entry.
        select(R.id.previous);
        ends("01:35");
        click(R.id.next);
        ends("1:02:05");
    }

    @Test
    public void unknownIntentsToastAndClose() {
        // An ftp URI and an intent with no data both fail in onCreate, so open() stops before
        // start and only the finish and toast are checked.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://localhost/a.mp4"), app, Play.class));
        assertTrue(play.isFinishing());
        assertEquals("Act 1 doesn't know how to handle the intent ftp://localhost/a.mp4", toast());
        open(new Intent(app, Play.class));
        assertTrue(play.isFinishing());
        assertEquals("Please re-create this shortcut", toast());
    }

    @Test
    public void missingFileShowsDialogAndClosesOnExit() {
        // A list row for a file that doesn't exist shows a dialog; its button closes Play without
        // starting anything else.
        open(list(new File(tmp.getRoot(), "gone.mp4")));
        AlertDialog missing = alert();
        assertEquals("Media file does not exist", title(missing));
        missing.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(play.isFinishing());
        assertNull(shadowOf(play).getNextStartedActivity());
    }

    @Test
    public void decoderErrorsWarnOrClose() {
        open(list(video));
        // Extra 48 only warns in the action line; another extra with MEDIA_ERROR_UNKNOWN toasts
        // "(1,extra)" and keeps playing; a server death toasts and closes.
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 48);
        assertTrue(action().startsWith("The video is falling behind the audio."));
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 7);
        assertEquals("There was an unknown error with the video. (1,7)", toast());
        assertFalse(play.isFinishing());
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(toast().startsWith("The Android media server died."));
        assertTrue(play.isFinishing());
    }

    @Test
    public void pauseAndResumeFromKeyMenuButtonAndCentreTap() {
        open(list(video));
        playing();
        // Space pauses; the state shows in the action line, in the on-screen play button and in
        // the menu, where pause is hidden.
        key(KEYCODE_SPACE);
        assertFalse(vv().isPlaying());
        assertEquals("PAUSED", action());
        assertEquals(View.VISIBLE, vis(R.id.play));
        assertFalse(menu().findItem(R.id.pause).isVisible());
        select(R.id.play);
        playing();
        assertEquals(View.GONE, vis(R.id.actioninfo));
        tapZone(5);  // no zone of its own: the centre toggle
        assertFalse(vv().isPlaying());
        click(R.id.play);
        playing();
    }

    @Test
    public void arrowKeysJumpByTheirStepsWithinTheVideo() {
        openAt(30000);
        // From 30000: right +5000 to 35000, Alt right +10000 to 45000, Shift left −20000 to 25000,
        // up +30000 to 55000, Shift up stops at 94000 short of the 95000 end, Alt down −60000 to
        // 34000, Alt left −10000 to 24000, and Shift down clamps to 0.
        int[][] steps = { { KEYCODE_DPAD_RIGHT, 0, 35000 }, { KEYCODE_DPAD_RIGHT, META_ALT_ON, 45000 },
                { KEYCODE_DPAD_LEFT, META_SHIFT_ON, 25000 }, { KEYCODE_DPAD_UP, 0, 55000 },
                { KEYCODE_DPAD_UP, META_SHIFT_ON, 94000 }, { KEYCODE_DPAD_DOWN, META_ALT_ON, 34000 },
                { KEYCODE_DPAD_LEFT, META_ALT_ON, 24000 }, { KEYCODE_DPAD_DOWN, META_SHIFT_ON, 0 },
                { KEYCODE_DPAD_RIGHT, 0, 0 } };  // nothing jumps from the start
        for (int[] step : steps) {
            key(step[0], step[1]);
            at(step[2]);
        }
        assertEquals("seeking: 00:00", action());
    }

    @Test
    public void touchZonesButtonsSeekBarAndDragSeek() {
        openAt(30000);
        // Zones count row by row in a 4×4 grid: from 30000, zone 7 (row 1, right) goes +30000,
        // zone 8 (row 2, left) −10000, zone 11 (row 2, right) +10000 and zone 4 (row 1, left)
        // −30000, back to 30000.
        int[][] taps = { { 7, 60000 }, { 8, 50000 }, { 11, 60000 }, { 4, 30000 } };
        for (int[] tap : taps) {
            tapZone(tap[0]);
            at(tap[1]);
        }
        key(KEYCODE_S);
        // Rewind and fast-forward move by 15000 each, from 30000 to 15000 and back.
        click(R.id.rew);
        at(15000);
        click(R.id.ffwd);
        at(30000);
        SeekBar bar = play.findViewById(R.id.seek);
        // Dragging to three quarters of the bar asks for about 71250 of 95000 ms, over 60000; the
        // player then settles at whatever progress the bar reports.
        touch(bar, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, bar.getWidth() * 3 / 4f);
        assertTrue(bar.getProgress() > 60000);
        at(bar.getProgress());
        playing();
        key(KEYCODE_S);
        View zones = play.findViewById(R.id.touch_zone);
        int from = pos();
        // 160 pixels times density is one inch on screen, dragged leftward, which the expected
        // result ties to a 30000 ms rewind.
        touch(zones, 100, 200, 100 - 160 * zones.getResources().getDisplayMetrics().density);
        at(from - 30000);  // 30 s an inch
    }

    @Test
    public void lockStopsSeekKeysAndTouchesUntilUnlocked() {
        openAt(30000);
        // L toggles the lock; while locked, seek keys and taps only show the unlock hint instead
        // of moving.
        key(KEYCODE_L);
        assertEquals("controls locked, press again to unlock", action());
        assertTrue(menu().findItem(R.id.unlock).isVisible());
        key(KEYCODE_DPAD_RIGHT);
        assertTrue(action().startsWith("controls locked; press L"));
        tapZone(7);
        assertTrue(action().startsWith("controls locked; press L"));
        // The camera key unlocks as well; once the menu's unlock item is selected, right seeks
        // normally again, 30000 to 35000.
        key(KEYCODE_CAMERA);
        assertEquals("controls unlocked", action());
        key(KEYCODE_DPAD_CENTER);
        select(R.id.unlock);
        key(KEYCODE_DPAD_RIGHT);
        at(35000);
    }

    @Test
    public void visualsToggleAndFontSizeSteps() {
        open(list(video));
        int[] visuals = { R.id.clock, R.id.timer, R.id.battery_info, R.id.seek_area };
        // D hides all four visuals at once, and pressing it again shows them all.
        key(KEYCODE_D);
        for (int id : visuals) {
            assertEquals(View.GONE, play.findViewById(id).getVisibility());
        }
        key(KEYCODE_D);
        for (int id : visuals) {
            assertEquals(View.VISIBLE, play.findViewById(id).getVisibility());
        }
        features();
        click(R.id.feature_showhide);
        AlertDialog dialog = alert();
        assertEquals("Show/Hide Visuals", title(dialog));
        // The first item of Show/Hide Visuals toggles the clock alone.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(View.GONE, vis(R.id.clock));
        TextView clock = play.findViewById(R.id.clock);
        float size = clock.getTextSize();
        key(KEYCODE_I);
        assertEquals(size - 1, clock.getTextSize(), 0.01);
        assertEquals(size + 2, ((TextView) play.findViewById(R.id.subtitle)).getTextSize(), 0.01);
        key(KEYCODE_O);
        key(KEYCODE_O);
        assertEquals(size + 1, ((TextView) play.findViewById(R.id.timer)).getTextSize(), 0.01);
        assertEquals("font size: " + (size + 1), action());
    }

    @Test
    public void zoomDialogKeysAndManualSlider() {
        open(list(video));
        features();
        click(R.id.feature_zoom);
        AlertDialog dialog = alert();
        // The checked item follows the current zoom mode: 0 at start, 1 after picking item 1.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(1, vv().getZoom());
        assertFalse(dialog.isShowing());
        key(KEYCODE_J);  // grows about the centre, keeping the shape
        View root = play.findViewById(R.id.root);
        // J scales to 110% of the root both ways, and the midpoint staying at half the root width
        // shows it grew about the centre.
        assertEquals(root.getWidth() * 1.1, vv().getWidth(), 1);
        assertEquals(root.getHeight() * 1.1, vv().getHeight(), 1);
        assertEquals(root.getWidth() / 2, (vv().getLeft() + vv().getRight()) / 2);
        key(KEYCODE_K);
        features();
        click(R.id.feature_zoom);
        dialog = alert();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        idle();
        assertEquals(View.VISIBLE, vis(R.id.manual_zoom_controls));
        ((SeekBar) play.findViewById(R.id.zoom_seekbar)).setProgress(75);
        // Zoom slider progress 75 maps to a zoom factor of 1.5.
        assertEquals(1.5f, vv().getZoomFactor(), 0.001);
        click(play.findViewById(R.id.manual_zoom_controls).findViewById(R.id.done));
        assertEquals(View.GONE, vis(R.id.manual_zoom_controls));
    }

    @Test
    public void zoomChoicesLetterboxFillOrCropAWideVideo() throws IOException {
        open(list(Device.mp4(new File(tmp.getRoot(), "Movies/Wide.mp4"), 95000, 640, 360)));
        View root = play.findViewById(R.id.root);
        int w = root.getWidth(), h = root.getHeight();
        assertTrue(h > w);
        // A 640×360 video in a portrait root: Aspect Fit keeps the width and scales the height to
        // w·360/640 (270 for w = 480), Full stretches to the root, and Aspect Full keeps the
        // height and widens to h·640/360, past the screen edges.
        int[][] sizes = { { 0, w, w * 360 / 640 }, { 1, w, h }, { 2, h * 640 / 360, h } };
        for (int[] size : sizes) {  // Aspect Fit, Full, Aspect Full
            features();
            click(R.id.feature_zoom);
            shadowOf(alert()).clickOnItem(size[0]);
            idle();
            assertEquals(size[1], vv().getWidth(), 1);
            assertEquals(size[2], vv().getHeight(), 1);
        }
    }

    @Test
    public void brightnessAndVolumeKeysAndPanels() {
        open(list(video));
        key(KEYCODE_W);
        // W raises brightness by 0.05 to 0.55 and two Q presses lower it to 0.45, shown as a
        // percentage in the action line.
        assertEquals(0.55f, play.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals("screen brightness: 55%", action());
        key(KEYCODE_Q);
        key(KEYCODE_Q);
        assertEquals(0.45f, play.getWindow().getAttributes().screenBrightness, 0.001);
        features();
        click(R.id.feature_brightness);
        assertEquals(View.VISIBLE, vis(R.id.brightness));
        ((SeekBar) play.findViewById(R.id.button_brightness_seekbar)).setProgress(80);
        // The button-brightness slider's 80 becomes 0.8 in the window attributes.
        assertEquals(0.8f, play.getWindow().getAttributes().buttonBrightness, 0.001);
        AudioManager audio = app.getSystemService(AudioManager.class);
        key(KEYCODE_A);
        key(KEYCODE_A);
        // Two A presses and a volume-down key leave the music stream at 1; the action line shows
        // that as a rounded share of the stream's maximum, e.g. 7% for a maximum of 15.
        key(KEYCODE_VOLUME_DOWN);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("volume: " + Math.round(100f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) + "%",
                action());
        features();
        click(R.id.feature_volume);
        ((SeekBar) play.findViewById(R.id.volume_seekbar)).setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("volume: 0%", action());
    }

    @Test
    public void backClosesFeatureMenuThenPlayerAndQuitCloses() {
        open(list(video));
        features();
        // Back first closes the open feature menu, and only a second Back closes Play.
        key(KEYCODE_BACK);
        assertEquals(View.GONE, vis(R.id.feature_menu));
        assertFalse(play.isFinishing());
        key(KEYCODE_BACK);
        assertTrue(play.isFinishing());
        open(list(video));
        select(R.id.quit);
        assertTrue(play.isFinishing());
    }

    @Test
    public void setBookmarkWritesFileAndDigitKeyAndDialogSeekToIt() throws IOException {
        openAt(30000);
        features();
        // Seek to bookmark is disabled while the video has no bookmarks.
        assertFalse(play.findViewById(R.id.feature_seek_bookmark).isEnabled());
        click(R.id.feature_set_bookmark);
        int at = pos();
        // Item 2 is bookmark slot 3; the info dialog that follows starts with the current time and
        // takes a label.
        shadowOf(alert()).clickOnItem(2);
        AlertDialog info = alert();
        assertEquals("00:30", ((TextView) info.findViewById(R.id.time_input)).getText().toString());
        ((TextView) info.findViewById(R.id.label_input)).setText("Bridge");
        info.getButton(BUTTON_POSITIVE).performClick();
        idle();
        List<String> lines = Files.readAllLines(new File(video.getPath() + ".bkm").toPath());
        // The .bkm file beside the video has 20 lines, and slot 3 is line index 2, written as
        // position, tab, label.
        assertEquals(20, lines.size());
        assertEquals(at + "\tBridge", lines.get(2));
        key(KEYCODE_DPAD_RIGHT);
        at(35000);
        // Digit 3 seeks to slot 3 with a toast naming its label, while 0 stands for slot 10, which
        // is empty here, so only a toast appears.
        key(KEYCODE_3);
        assertEquals("Seek to bookmark 3: Bridge", toast());
        at(30000);
        key(KEYCODE_0);
        assertTrue(toast().startsWith("Bookmark 10 is not set for this video."));
        key(KEYCODE_DPAD_RIGHT);
        features();
        click(R.id.feature_seek_bookmark);
        AlertDialog seek = alert();
        // The seek dialog lists only the slots that are set, as "slot: time label".
        assertEquals("3: 00:30 Bridge", shadowOf(seek).getItems()[0].toString());
        shadowOf(seek).clickOnItem(0);
        at(30000);
    }

    @Test
    public void abRepeatNeedsTwoBookmarksAndStartsAtTheEarlier() throws IOException {
        File bkm = new File(video.getPath() + ".bkm");
        // Line index 1 is slot 2, the only bookmark here, so A-B repeat refuses; the second write
        // adds slot 4 at line index 3.
        write(bkm, "\n10000\tIntro\n");
        open(list(video));
        features();
        click(R.id.feature_ab_repeat);
        assertEquals("A-B repeat requires at least two bookmarks.", toast());
        write(bkm, "\n10000\tIntro\n\n50000\tEnd\n");
        openAt(30000);
        features();
        click(R.id.feature_ab_repeat);
        AlertDialog a = alert();
        assertEquals("4: 00:50 End", shadowOf(a).getItems()[1].toString());
        // A is the later bookmark, End at 50000, and B is Intro at 10000; playback jumps from
        // 30000 to the earlier of the two, 10000.
        shadowOf(a).clickOnItem(1);
        AlertDialog b = alert();
        assertEquals("Select \"B\" Point", title(b));
        shadowOf(b).clickOnItem(0);
        at(10000);
        features();
        // While repeat runs, its menu entry gives way to cancel.
        assertEquals(View.GONE, vis(R.id.feature_ab_repeat));
        click(R.id.feature_cancel_ab_repeat);
        assertEquals("Canceled A-B repeat", action());
    }

    @Test
    public void subtitlesBesideVideoLoadAndBrokenOnesLeavePlaybackOn() throws IOException {
        File srt = new File(tmp.getRoot(), "Movies/Big River.srt");
        // The file starts with a byte-order mark ahead of cue number 1, which must be accepted for
        // both cues to load; the second write puts text where the cue number goes, so loading
        // fails, is logged and playback still starts.
        write(srt, "\uFEFF1\n00:00:01,000 --> 00:00:04,000\nHello\n\n2\n00:00:05,000 --> 00:00:06,000\nBye\n");
        open(list(video));
        assertTrue(logged("Loaded 2 subtitles"));
        write(srt, "one\n00:00:01,000 --> 00:00:04,000\nHello\n");
        open(list(video));
        assertTrue(logged("Can't create subtitles"));
        playing();
    }

    @Test
    public void sleepTimerTakesMinutesAndRefusesZeroOrText() {
        open(list(video));
        // "0" and "soon" are each refused with a toast, making two toasts in all; "30" is
        // accepted, and the set entry then gives way to cancel.
        for (String minutes : new String[] { "0", "soon", "30" }) {
            features();
            click(R.id.feature_set_sleep_timer);
            AlertDialog dialog = alert();
            ((TextView) dialog.findViewById(R.id.number_input)).setText(minutes);
            dialog.getButton(BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("That's not a number I can use!", toast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Sleep timer set for 30 minutes", action());
        features();
        assertEquals(View.GONE, vis(R.id.feature_set_sleep_timer));
        click(R.id.feature_cancel_sleep_timer);
        assertEquals("Canceled sleep timer", action());
        assertEquals(View.VISIBLE, vis(R.id.feature_set_sleep_timer));
    }

    @Test
    public void endOfPlayWaitsRestartsOrReturnsToTheList() {
        String lastPos = "last_pos_" + video.getPath(), action = app.getString(R.string.pref_end_play_action);
        // A stored 50000 shows what each end action does to last_pos: the default sets it to 0 and
        // stays open, Restart seeks to 0 and plays again leaving 50000, and Select sets 0 and
        // closes.
        prefs().edit().putInt(lastPos, 50000).commit();
        open(list(video));
        playToEnd();
        assertEquals(0, prefs().getInt(lastPos, -1));
        assertFalse(play.isFinishing());
        prefs().edit().putInt(lastPos, 50000).putString(action, "Restart").commit();
        // Opening at 90000 leaves only 5000 ms for playToEnd to run.
        openAt(90000);
        playing();
        playToEnd();
        at(0);
        playing();
        assertEquals(50000, prefs().getInt(lastPos, -1));
        prefs().edit().putString(action, "Select").commit();
        open(list(video));
        playToEnd();
        assertEquals(0, prefs().getInt(lastPos, -1));
        assertTrue(play.isFinishing());
    }

    @Test
    public void playInBackgroundHandsPlaylistAndPositionToService() {
        openAt(30000);
        features();
        int at = pos();
        // The service gets the position at the moment of the click and the playlist as an array,
        // and Play then finishes with RESULT_BACKGROUNDED.
        click(R.id.feature_play_in_background);
        List<Intent> services = shadowOf(app).getAllStartedServices();
        Intent service = services.get(services.size() - 1);
        assertEquals(PlayService.class.getName(), service.getComponent().getClassName());
        assertEquals(at, service.getIntExtra(X + "StartAt", -1));
        assertArrayEquals(new String[] { video.getPath() }, service.getStringArrayExtra(X + "Playlist"));
        assertTrue(play.isFinishing());
        assertEquals(Play.RESULT_BACKGROUNDED, shadowOf(play).getResultCode());
    }

    // ---- helpers

    /** The list's intent for a row: the file, launched from inside the app. */
    private Intent list(File f) {
        // InternalLaunch marks the intent as one from the list, unlike the intents view() builds.
        return new Intent(app, Play.class).setData(Uri.fromFile(f)).putExtra(X + "InternalLaunch", true);
    }

    /** Another app's VIEW intent, sent to the activity the manifest names for it. */
    private Intent view(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/mp4");
        // Resolving through the package manager sends the intent to whichever activity the
        // manifest declares for VIEW of video/mp4, as another app's intent would reach it.
        return intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    /** Starts Play as the system does (no further than onCreate if it finishes there); the host creates its surface. */
    private void open(Intent intent) {
        ActivityController<Play> c = Robolectric.buildActivity(Play.class, intent).create();
        play = c.get();
        // A Play that finishes in onCreate is left there, because the system wouldn't start or
        // resume it; the caller then checks the finish and the toast.
        if (!play.isFinishing()) {
            c.start().postCreate(null).resume().visible();
            idle();
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(vv()).getFakeSurfaceHolder();
            // Robolectric doesn't create the video surface, so each registered callback gets
            // surfaceCreated here; a copy is iterated so a callback that changes the list can't
            // disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        // This idle also covers the finished case, so a toast posted during onCreate has been
        // shown.
        idle();
    }

    private void openAt(int ms) {
        open(list(video).putExtra(X + "StartAt", ms));
        // Waiting here means the test begins with the seek to ms already done.
        at(ms);
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int vis(int id) {
        return play.findViewById(id).getVisibility();
    }

    private VideoView vv() {
        return play.findViewById(R.id.video);
    }

    private int pos() {
        return vv().getCurrentPosition();
    }

    /** Waits for a seek to land there (the clock may move on a little while it plays). */
    private void at(int ms) {
        // The 500 ms tolerance absorbs the clock moving while the video plays during the wait.
        waitFor(() -> Math.abs(pos() - ms) < 500);
    }

    private void playing() {
        waitFor(() -> vv().isPlaying());
    }

    /** Waits for the video (of that length) to be prepared. */
    private void ends(String duration) {
        // The end time is filled in only once the video is prepared, so matching it shows the
        // video is ready.
        waitFor(() -> duration.equals(text(R.id.time_end)));
    }

    private String action() {
        return text(R.id.actioninfo);
    }

    private String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private boolean logged(String message) {
        // Matches whole log messages under the vp.Play tag only.
        return ShadowLog.getLogsForTag("vp.Play").stream().anyMatch(item -> item.msg.equals(message));
    }

    private void key(int code) {
        key(code, 0);
    }

    private void key(int code, int meta) {
        // Down and up carry the same meta state, so Alt and Shift reach the handler on both
        // events.
        play.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        play.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        idle();
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(play);
        // A fresh menu is created and prepared on every call, so item visibility reflects Play's
        // current state.
        play.onCreateOptionsMenu(menu);
        play.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        play.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    private void click(int id) {
        click(play.findViewById(id));
    }

    private void click(View v) {
        // Asserts that a click listener ran, so a control with nothing attached fails the test.
        assertTrue(v.performClick());
        idle();
    }

    /** The lower right zone opens the feature menu. */
    private void features() {
        // Zone 15 is column 3, row 3, the lower right cell.
        tapZone(15);
        assertEquals(View.VISIBLE, vis(R.id.feature_menu));
    }

    private void tapZone(int zone) {
        View zones = play.findViewById(R.id.touch_zone);
        // Centre of the cell in column zone % 4 and row zone / 4, each plus half a cell; zone 7
        // lands at 3.5/4 of the width and 1.5/4 of the height.
        float x = (zone % 4 + 0.5f) * zones.getWidth() / 4, y = (zone / 4 + 0.5f) * zones.getHeight() / 4;
        touch(zones, x, y, x);
    }

    /** Touches are a second apart, so none is taken for the second tap of a double tap. */
    private void touch(View v, float x, float y, float toX) {
        // Move at 50 ms and up at 100 ms keep a gesture short; a drag moves along x only, at a
        // fixed y.
        long t = touchTime += 1000;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (toX != x) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** Lets the clock run to the end of the video, and no further. */
    private void playToEnd() {
        // Idles for the remaining time plus 1 ms, e.g. 5001 ms from 90000 of 95000, so completion
        // fires but nothing later is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(vv().getDuration() - pos() + 1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The seek manager runs on a thread of its own: waits for it, running what it posts. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so the
        // results the seek thread posts get run; the final assert reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
