/*
 * Runs PlayService under Robolectric over fake mp4 files of known lengths. Each test sends the
 * playlist intent that Choose would send, then advances the main looper's clock in whole seconds
 * to stand for playback. The service's state is read back from the resume intent its binder hands
 * out, and positions stored in the default shared preferences are checked after it stops. Media
 * keys arrive as broadcasts to this package, and call states come from the shadow
 * TelephonyManager.
 */
package com.torderex.videoplayer.service;

import static com.torderex.videoplayer.ConfigByIntent.INTENT_PLAYLIST;
import static com.torderex.videoplayer.ConfigByIntent.INTENT_PLAYLIST_POSITION;
import static com.torderex.videoplayer.ConfigByIntent.INTENT_START_AT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.Video;
import com.torderex.videoplayer.VideoUtil;
import com.torderex.videoplayer.activity.Choose;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File river; // 95 s
    private File sky;   // 60 s
    private ServiceController<PlayService> service;

    @Before
    public void setUp() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "background");
        river = Device.mp4(new File(dir, "river.mp4"), 95000);
        sky = Device.mp4(new File(dir, "sky.mp4"), 60000);
        Device.install(dir);
    }

    /** Runs the service on the intent Choose or Play would send: paths, position, start offset. */
    private void start(String end, int startAt, File... files) {
        if (end != null) {
            // With a null end action, whatever end-play setting is already stored applies.
            prefs.edit().putString(app.getString(R.string.pref_end_play_action), end).commit();
        }
        run(intent(startAt, files));
    }

    private Intent intent(int startAt, File... files) {
        String[] paths = Arrays.stream(files).map(File::getPath).toArray(String[]::new);
        return new Intent(app, PlayService.class).putExtra(INTENT_PLAYLIST, paths)
                .putExtra(INTENT_PLAYLIST_POSITION, 0).putExtra(INTENT_START_AT, startAt);
    }

    private void run(Intent intent) {
        // Creates a new controller, so each start gets a fresh service; start id 1 here, while a
        // second command on the same service uses id 2.
        service = Robolectric.buildService(PlayService.class, intent).create().startCommand(0, 1);
        // Runs tasks already posted without moving the clock, so the player has been set up before
        // any assertion.
        idle(0);
    }

    private static void idle(int seconds) {
        // The shadow media player's position moves with this clock, so ten seconds idle after a
        // start at 0 reads 10000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Where the service is, read from the resume intent it hands Resume. */
    private int at(String extra) {
        // Gives -1 when the resume intent lacks the extra.
        return ((PlayService.LocalBinder) service.get().onBind(null)).getResumeIntent().getIntExtra(extra, -1);
    }

    private int pos() {
        return at(INTENT_START_AT);
    }

    private void key(int code, int action) {
        // setPackage keeps the broadcast to this app's receivers; the key event carries the action
        // and the key code.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        idle(0);
    }

    private void key(int code) {
        key(code, KeyEvent.ACTION_DOWN);
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
    }

    private int stored(File f) {
        // -1 means no position is stored for that file.
        return prefs.getInt(VideoUtil.getLastPosPref(f), -1);
    }

    private boolean stopped() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    /** Long-presses the river's row in the list and taps the item, then runs the service started. */
    private void fromList(String item) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Choose choose = Robolectric.buildActivity(Choose.class).setup().get();
        idle(0);
        ListView list = choose.findViewById(R.id.list);
        // Only the rows laid out as children are searched, and river's row opens the context menu.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((Video) list.getItemAtPosition(i)).file.equals(river)) {
                list.showContextMenuForChild(list.getChildAt(i));
            }
        }
        idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Menu items are matched by their text, so the labels passed in must match exactly.
            if (item.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // The tapped item started the service, and that intent is run through run().
        run(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playInBackgroundFromTheListsContextMenu() {
        fromList("Play in Background");
        idle(10);

        // Played from 0 for ten seconds.
        assertEquals(10000, pos());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Video Playing in Background", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Play", n.actions[0].title);
        assertEquals(river.getPath(), new VideoUtil(app).getLastPlayedVideo());
    }

    @Test
    public void resumeInBackgroundStartsAtTheStoredPositionAndAtTheEndStoresZeroAndStops() {
        prefs.edit().putInt(VideoUtil.getLastPosPref(river), 30000).commit();
        fromList("Resume in Background");
        idle(5);
        // The stored 30000 plus five seconds gives 35000; another 60 s reaches the 95 s end, where
        // 0 is stored and the service stops itself.
        assertEquals(35000, pos());
        assertFalse(stopped());

        idle(60);
        assertEquals(0, stored(river));
        assertTrue(stopped());
    }

    @Test
    public void restartPlaysASingleVideoAgainFromTheStart() {
        start("Restart", 90000, river);
        idle(8);
        // Starting at 90000 in the 95 s video, the end comes after 5 s, playback restarts at 0,
        // and 3 more seconds give 3000.
        assertEquals(3000, pos());
        assertFalse(stopped());
    }

    @Test
    public void playlistMovesOnAndAtTheEndStopsWithoutStoring() {
        start(null, 0, river, sky);
        idle(100);
        // River ends at 95 s, then sky plays for 5 s, giving playlist position 1 at 5000; 60 more
        // seconds pass sky's 60 s end, so the service stops and river has no stored position.
        assertEquals(1, at(INTENT_PLAYLIST_POSITION));
        assertEquals(5000, pos());

        idle(60);
        assertTrue(stopped());
        assertEquals(-1, stored(river));
    }

    @Test
    public void restartGoesBackToTheFirstVideoOfAPlaylist() {
        start("Restart", 0, river, sky);
        idle(160);
        // 95 s plus 60 s ends both videos at 155 s, Restart returns to the first one, and 5 s
        // later the position reads 0 at 5000.
        assertEquals(0, at(INTENT_PLAYLIST_POSITION));
        assertEquals(5000, pos());
    }

    @Test
    public void aSecondStartReleasesTheFirstPlayerAndThePauseKeyPausesTheSecond() {
        start(null, 0, river);
        // Reads the private player field by reflection, so the field name here must match the
        // service's.
        MediaPlayer first = ReflectionHelpers.getField(service.get(), "mMediaPlayer");
        service.withIntent(intent(0, sky)).startCommand(0, 2);
        idle(10);
        // After the second start command, the first player has reached the END state, meaning it
        // was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(10);
        // Sky played for 10 s before the key paused it, and the next 10 s leave it at 10000.
        assertEquals(10000, pos());
    }

    @Test
    public void stoppingWhilePlayingStoresThePosition() {
        start(null, 0, river);
        idle(12);
        service.destroy();
        // 12 s of play is stored as 12000 when the service is destroyed, and no notification is
        // left showing.
        assertEquals(12000, stored(river));
        assertNull(shown());
    }

    @Test
    public void aMediaButtonWithoutAKeyIsDropped() {
        start(null, 0, river);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName()));
        idle(10);
        // An intent without EXTRA_KEY_EVENT changes nothing, so play runs on to 10000.
        assertEquals(10000, pos());
    }

    @Test
    public void playPauseKeyPausesAndResumesSwappingTheNotification() {
        start(null, 0, river);
        idle(10);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(10);
        // Paused at 10 s: ten more seconds leave 10000, and the shown notification's category is
        // CATEGORY_SERVICE.
        assertEquals(10000, pos());
        assertEquals(Notification.CATEGORY_SERVICE, shown().category);

        key(KeyEvent.KEYCODE_HEADSETHOOK);
        idle(10);
        // The headset hook resumes from 10000, and ten seconds later the position is 20000.
        assertEquals(20000, pos());
        assertEquals("Play", shown().actions[0].title);
    }

    @Test
    public void stoppingWhilePausedKeepsTheEarlierPosition() {
        start(null, 0, river);
        idle(10);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        service.destroy();
        // Pausing and then destroying stores nothing, so -1 is read.
        assertEquals(-1, stored(river));
    }

    @Test
    public void skipKeysJumpTenSecondsWithinTheVideo() {
        start(null, 0, river);
        idle(20);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // 20 s plus a ten-second skip gives 30000; the key-up rewind below is ignored.
        assertEquals(30000, pos());
        key(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.ACTION_UP);
        assertEquals(30000, pos());
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        // Three rewinds from 30000 reach 0; after 90 s of play, a skip from 90000 reads 94000, one
        // second short of the 95000 length.
        assertEquals(0, pos());
        idle(90);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(94000, pos());
    }

    @Test
    public void nextAndPreviousKeysMoveWithinThePlaylistOnly() {
        start(null, 0, river, sky);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Previous on the first item stays at 0, and Next on the last stays at 1; only the stop
        // key stops the service.
        assertEquals(0, at(INTENT_PLAYLIST_POSITION));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, at(INTENT_PLAYLIST_POSITION));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, at(INTENT_PLAYLIST_POSITION));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, at(INTENT_PLAYLIST_POSITION));
        assertFalse(stopped());

        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(stopped());
    }

    @Test
    public void mediaKeysAreIgnoredWhenTheSettingIsOff() {
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_bluetooth), false).commit();
        start(null, 0, river);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(10);
        // With pref_enable_bluetooth off, the pause key is ignored and play reaches 10000.
        assertEquals(10000, pos());
    }

    @Test
    public void anIncomingCallPausesButAnAnsweredOneDoesNot() {
        start(null, 0, river);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(10);
        // An off-hook call leaves play running to 10000, a ringing call then holds it at 10000,
        // and the paused notification shows.
        assertEquals(10000, pos());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(10);
        assertEquals(10000, pos());
        assertEquals(Notification.CATEGORY_SERVICE, shown().category);
    }

    @Test
    public void withoutPhoneStatePermissionACallDoesNotPause() {
        // The host counts every permission the app requests as granted, so this one is withdrawn.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // With READ_PHONE_STATE no longer among the requested permissions, a ringing call leaves
        // play running for the full 10 s.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.READ_PHONE_STATE)).toArray(String[]::new);
        start(null, 0, river);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(10);
        assertEquals(10000, pos());
    }

    @Test
    public void aVideoThatCannotBeOpenedStopsTheService() {
        // gone.mp4 is never written. River opens so the service runs, but Next onto the missing
        // file stops it, and a playlist of only that file stops at once without going to the
        // foreground.
        start(null, 0, river, new File(river.getParentFile(), "gone.mp4"));
        assertFalse(stopped());
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(stopped());

        start(null, 0, new File(river.getParentFile(), "gone.mp4"));
        assertTrue(stopped());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }
}
