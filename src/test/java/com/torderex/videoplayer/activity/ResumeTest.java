/*
 * Covers the way back from background playback to the player screen. `PlayService` is driven by
 * hand through a `ServiceController`, and the main looper clock is advanced in seconds to stand in
 * for playback time. `tapNotification` fires the service notification's content intent into
 * `Resume`. It checks that `Resume` finishes and stops the service, then returns the `Play` intent
 * that `Resume` started. `configOf` launches `Play` with that intent and reads its private
 * `config` to check the playlist, video index and start offset. Further tests cover media-button
 * pause and play, `Resume` with no service running, and `Play` stopping any background playback.
 */
package com.torderex.videoplayer.activity;

import static com.torderex.videoplayer.ConfigByIntent.INTENT_INTERNAL_LAUNCH;
import static com.torderex.videoplayer.ConfigByIntent.INTENT_PLAYLIST;
import static com.torderex.videoplayer.ConfigByIntent.INTENT_PLAYLIST_POSITION;
import static com.torderex.videoplayer.ConfigByIntent.INTENT_START_AT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.torderex.videoplayer.Device;
import com.torderex.videoplayer.PlayConfig;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.service.PlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Back from background play to the screen: the notification, Resume, and Play stopping the service. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File river; // 95 s
    private File sky;   // 60 s
    /**
     * Created on the first `startService` call and reused after that, so later intents reach the
     * same running service.
     */
    private ServiceController<PlayService> service;

    @Before
    public void setUp() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "resume");
        river = Device.mp4(new File(dir, "river.mp4"), 95000);
        sky = Device.mp4(new File(dir, "sky.mp4"), 60000);
        Device.install(dir);
    }

    /** Runs the service as the system does for startService, binding hands out its binder. */
    private void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(PlayService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlayService.class), service.get().onBind(intent));
        }
        service.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    /**
     * Sends the files as a playlist starting at index 0, then advances the clock by `seconds`,
     * which is the time the service plays before the test continues.
     */
    private void play(Intent intent, int seconds, File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        startService(intent.setClass(app, PlayService.class).putExtra(INTENT_PLAYLIST, paths)
                .putExtra(INTENT_PLAYLIST_POSITION, 0));
        idle(seconds);
    }

    private static void idle(int seconds) {
        // `idleFor` moves the looper clock forward and runs every task falling due in that span;
        // `idle(0)` runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification shown() {
        // The playback notification is looked up by the id it was posted with, the `app_name`
        // string resource id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
    }

    /** Taps the notification: Resume opens, hands its Play intent on and stops the service. */
    private Intent tapNotification() throws Exception {
        // Sending the content intent must start `Resume`; Robolectric records the launch rather
        // than running the activity, so it is built here by hand.
        shown().contentIntent.send();
        Intent resume = shadowOf(app).getNextStartedActivity();
        assertEquals(Resume.class.getName(), resume.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(Resume.class, resume).setup().get();
        idle(0);
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PlayService.class.getName(), stopped.getComponent().getClassName());
        // The stop request is only recorded, so the controller's `destroy` is called to end the
        // service as the system would.
        service.destroy();
        return shadowOf(app).getNextStartedActivity();
    }

    private static PlayConfig configOf(Intent intent) throws Exception {
        // The `config` field is private, so it is read by reflection after `Play` has been set up
        // and the looper drained.
        Play play = Robolectric.buildActivity(Play.class, intent).setup().get();
        idle(0);
        java.lang.reflect.Field f = Play.class.getDeclaredField("config");
        f.setAccessible(true);
        return (PlayConfig) f.get(play);
    }

    private void key(int code) {
        // A media-button broadcast aimed at the app's own package, carrying a key-down event for
        // `code`, as a headset button sends.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idle(0);
    }

    @Test
    public void notificationOpensPlayWherePlayStands() throws Exception {
        play(new Intent(), 20, river);
        Intent open = tapNotification();

        assertEquals(Play.class.getName(), open.getComponent().getClassName());
        assertEquals("Resuming playback from the background.", ShadowToast.getTextOfLatestToast());
        PlayConfig config = configOf(open);
        assertArrayEquals(new String[] {river.getPath()}, config.playlist);
        // After 20 s of playing the 95 s video, the reopened player starts at about 20 000 ms; the
        // delta of 100 allows for clock granularity.
        assertEquals(20000, config.startAt, 100);
    }

    @Test
    public void pausedPlaylistReopensAtItsVideoAndPosition() throws Exception {
        // 105 s over a 95 s video followed by a 60 s one gives 95 s of the first and 10 s into the
        // second. Pausing then holds that spot through the 30 s idle, so `Play` reopens at index
        // 1, at 10 000 ms.
        play(new Intent(), 105, river, sky);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(30);
        Intent open = tapNotification();

        // The playlist reaches `Play` as one string with the paths joined by that separator.
        assertEquals(river.getPath() + "<&'>" + sky.getPath(), open.getStringExtra(INTENT_PLAYLIST));
        PlayConfig config = configOf(open);
        assertEquals(1, config.currentVideo);
        assertEquals(10000, config.startAt, 100);
    }

    @Test
    public void intentCarryingItsVideoAsDataReopensThatVideo() throws Exception {
        // The video comes both as the intent's data and in the playlist; reopening must still give
        // a one-entry playlist at the 15 s reached.
        play(new Intent().setData(Uri.fromFile(river)).putExtra(INTENT_INTERNAL_LAUNCH, true), 15, river);
        PlayConfig config = configOf(tapNotification());
        assertArrayEquals(new String[] {river.getPath()}, config.playlist);
        assertEquals(15000, config.startAt, 100);
    }

    @Test
    public void notificationsPlayActionResumesBackgroundPlay() throws Exception {
        play(new Intent(), 10, river);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(10);

        // The first notification action restarts playback by starting the service; the started
        // intent is fed through `startService`, because Robolectric only records it.
        shown().actions[0].actionIntent.send();
        startService(shadowOf(app).getNextStartedService());
        idle(10);
        assertEquals("Play", shown().actions[0].title);
        // 10 s played before the pause and 10 s after the resume give 20 000 ms; the 10 s spent
        // paused does not count.
        assertEquals(20000, ((PlayService.LocalBinder) service.get().onBind(null)).getResumeIntent()
                .getIntExtra(INTENT_START_AT, -1));
    }

    @Test
    public void resumeWithNoServiceRunningJustCloses() {
        // Launched with no intent extras and no service ever started, `Resume` finishes without
        // opening `Play` and without stopping anything.
        Activity activity = Robolectric.buildActivity(Resume.class).setup().get();
        idle(0);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void openingPlayStopsBackgroundPlay() throws Exception {
        play(new Intent(), 10, river);
        // Opening `Play` on another video while the service plays must stop the service.
        configOf(new Intent(app, Play.class).setData(Uri.fromFile(sky)).putExtra(INTENT_INTERNAL_LAUNCH, true));
        assertEquals(PlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openingPlayWithNothingInTheBackgroundStopsNothing() throws Exception {
        configOf(new Intent(app, Play.class).setData(Uri.fromFile(sky)).putExtra(INTENT_INTERNAL_LAUNCH, true));
        // With no service ever started, opening `Play` records no stop request.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
