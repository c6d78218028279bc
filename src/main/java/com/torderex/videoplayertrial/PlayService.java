/*
 * Plays a playlist of media files in the background with a MediaPlayer, as a sticky started
 * service that also hands one LocalBinder to bound clients. handleStart builds a PlayConfig from
 * intent extras and shared preferences, creates a fresh player and prepares it synchronously in
 * initVideo. The listener callbacks then seek to a start position, start playback, and advance
 * through nextVideo when a file completes. Media buttons (when enabled in preferences), incoming
 * calls and two notifications drive pause and resume; the playing notification opens Resume, which
 * binds and reads getResumeIntent to hand playback back to Play. onDestroy undoes these
 * registrations, saves the position and releases the player.
 */
package com.torderex.videoplayertrial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.torderex.videoplayer.ConfigByIntent;
import com.torderex.videoplayer.ConfigByPrefs;
import com.torderex.videoplayer.PlayConfig;

import java.lang.reflect.Method;

public class PlayService extends Service {
    private static final String       TAG                     = "vp." + PlayService.class.getSimpleName();

    /**
     * Both flags gate debug logging; while they are constant false, the guarded blocks never run.
     */
    private static final boolean      LOG_MEDIAPLAYER         = false;
    private static final boolean      LOG_LIFECYCLE           = false;

    // Notification ID for startForeground
    private static final int          NOTIFICATION_ID         = R.string.app_name;

    /**
     * One binder serves every client, and its methods read this service's fields live, so callers
     * always see the current player and config.
     */
    private final LocalBinder         binder                  = new LocalBinder();
    // Tied to binder
    private Intent                    startIntent;
    /**
     * Read once in onCreate and checked again in onDestroy, so unregistering matches what was
     * registered even if the preference changes in between.
     */
    private boolean                   useMediaKeys;
    /**
     * Rebuilt on each non-resume start; the listeners and the playlist navigation methods change
     * currentVideo and startAt in place.
     */
    private PlayConfig                config;

    /**
     * Null until the first non-resume start, and set back to null when pause or resume hits a bad
     * player state; LocalBinder.isPlaying reports false from then on.
     */
    private MediaPlayer               mMediaPlayer;

    private NotificationManager       notificationManager;
    /**
     * Both notifications are posted under the id R.string.app_name, so notifying with one replaces
     * the other in the status bar.
     */
    private Notification              playingNotification;
    private Notification              pausedNotification;

    private TelephonyManager          telephonyManager;
    /**
     * Only registered in handleStart, and only when telephonyManager was obtained; it pauses on a
     * ringing call and never resumes on its own.
     */
    private final PhoneStateListener  phoneStateListener      = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pauseVideo();
            }
        }
    };

    /**
     * Filled by reflection in initForegroundCompat; null means the compat methods fall back to
     * setForeground.
     */
    private Method                    mStartForeground;
    private Method                    mStopForeground;

    private SharedPreferences         sharedPreferences;
    private AudioManager              audioManager;
    private ComponentName             mediaKeyReceiverName;
    /**
     * Kept so that onDestroy can unregister the same instance.
     */
    private MediaKeyBroadcastReceiver.MediaKeyRebroadcastReceiver mediaKeyRebroadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Media keys are on by default when the preference has never been set.
        useMediaKeys = sharedPreferences.getBoolean(getResources().getString(R.string.pref_enable_bluetooth), true);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must run before any startForegroundCompat call; onCreate always precedes onStartCommand,
        // so handleStart finds these handles set.
        initForegroundCompat();
        initNotifications();

        String package_name = getPackageName();
        // Without the permission telephonyManager stays null, and every call-state step in
        // handleStart and onDestroy is skipped.
        if (getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", package_name) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        // The Runnable is run at once on this thread, so registration is complete before onCreate
        // returns.
        if (useMediaKeys && Build.VERSION.SDK_INT >= 8) {
            new Runnable() {
                @Override
                public void run() {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    mediaKeyReceiverName = new ComponentName(getPackageName(), MediaKeyBroadcastReceiver.class.getName());
                    // Routes media button events to the manifest receiver component, which
                    // rebroadcasts them to the listener registered below.
                    audioManager.registerMediaButtonEventReceiver(mediaKeyReceiverName);

                    mediaKeyRebroadcastReceiver = new MediaKeyBroadcastReceiver.MediaKeyRebroadcastReceiver() {
                        @Override
                        public void onReceive(KeyEvent key_event) {
                            // Keys are acted on only once a start has configured a live player;
                            // before that, or after the player is dropped, they are ignored.
                            if (binder.isPlaying()) {
                                onMediaKey(key_event);
                            }
                        }
                    };
                    MediaKeyBroadcastReceiver.registerMediaKeyRebroadcastReceiver(PlayService.this, mediaKeyRebroadcastReceiver);
                }
            }.run();
        }
    }

    @Override
    public void onDestroy() {
        // Same condition as in onCreate, so only receivers that were registered are unregistered.
        if (useMediaKeys && Build.VERSION.SDK_INT >= 8) {
            new Runnable() {
                @Override
                public void run() {
                    audioManager.unregisterMediaButtonEventReceiver(mediaKeyReceiverName);
                    unregisterReceiver(mediaKeyRebroadcastReceiver);
                }
            }.run();
        }

        if (telephonyManager != null) {
            // LISTEN_NONE stops all call-state callbacks to the listener.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (mMediaPlayer != null) {
            // The position is saved only while playing; saveLastPos itself writes only for a
            // single-item playlist with a preference key.
            if (mMediaPlayer.isPlaying()) {
                saveLastPos(mMediaPlayer.getCurrentPosition());
            }
            try {
                mMediaPlayer.stop();
            }
            catch (IllegalStateException ise) {
                // A player left idle or errored by a failed initVideo cannot be stopped; it is
                // still released below.
            }
            mMediaPlayer.release();
        }

        // Cancels whichever of the two notifications is showing, since both share this id.
        notificationManager.cancel(R.string.app_name);
        stopForegroundCompat();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        // START_STICKY lets the system restart the service with a null intent, which handleStart
        // answers by stopping.
        return Service.START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStartCommand is overridden without calling super, so on platforms that use it this
        // path is not also reached through it.
        handleStart(intent);
    }

    private void handleStart(Intent intent) {
        // A null intent comes from a sticky restart after the process was killed; there is no
        // playlist to restore, so the service stops.
        if (intent == null) {
            stopSelf();
            return;
        }

        // The resume extra comes from the paused notification; it restarts the existing player and
        // does not rebuild config.
        if (intent.getBooleanExtra("resume", false)) {
            if (LOG_LIFECYCLE) {
                Log.d(TAG, "resuming");
            }
            resumeVideo();
            return;
        }

        startIntent = intent;
        Bundle extras = intent.getExtras();

        // The playlist and position come from the extras first; the preference update and then the
        // intent update run on that config before prepBeforePlay.
        config = new PlayConfig();
        config.playlist = extras.getStringArray("com.torderex.videoplayer.Playlist");
        config.currentVideo = extras.getInt("com.torderex.videoplayer.PlaylistPosition");
        ConfigByPrefs.updateConfigWithSharedPreferences(config, this);
        ConfigByIntent.updateConfigWithIntentExtras(config, extras);
        config.prepBeforePlay();

        // A new player replaces any earlier one, which is released first.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();

        try {
            // initVideo prepares synchronously; any failure stops the service before it goes
            // foreground or listens for calls.
            initVideo();
        } catch (Exception e) {
            Log.e(TAG, "Error while setting up video", e);
            stopSelf();
            return;
        }

        if (LOG_LIFECYCLE) {
            Log.d(TAG, "starting to play: " + config.playlist[config.currentVideo]);
        }
        // Uses the same id as the later notify calls, so pause and resume update this foreground
        // notification.
        startForegroundCompat(R.string.app_name, playingNotification);

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void initVideo() throws Exception {
        // reset returns the player to idle, so next, previous and restart can reuse one player for
        // a new data source.
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "Playing in background: " + config.playlist[config.currentVideo]);
        // currentVideo must be a valid index into playlist here.
        mMediaPlayer.setDataSource(config.playlist[config.currentVideo]);
        // A new listener object replaces the one set for any earlier video on this player.
        MediaPlayerListeners listeners = new MediaPlayerListeners();
        mMediaPlayer.setOnPreparedListener(listeners);
        mMediaPlayer.setOnSeekCompleteListener(listeners);
        mMediaPlayer.setOnCompletionListener(listeners);
        // prepare blocks until the file is ready, and onPrepared then seeks or starts playback.
        mMediaPlayer.prepare();
    }

    private void initNotifications() {
        playingNotification = new Notification(R.drawable.stat_notification, "Video now playing in the background; use the notification bar to view again.", 0);
        playingNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        // The playing notification opens the Resume activity, which brings playback back to the
        // foreground player.
        PendingIntent resume_intent = PendingIntent.getActivity(this, 0, new Intent(this, Resume.class), 0);
        playingNotification.setLatestEventInfo(this, "Video Playing in Background", "Select to watch the video", resume_intent);

        pausedNotification = new Notification(R.drawable.stat_notification, "Video now playing in the background; use the notification bar to view again.", 0);
        pausedNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        // The paused notification restarts this service with the resume extra, so playback
        // continues in the background.
        PendingIntent resumebg_intent = PendingIntent.getService(this, 0, new Intent(this, PlayService.class).putExtra("resume", true), 0);
        pausedNotification.setLatestEventInfo(this, "Video Paused in Background", "Select to resume video in the background", resumebg_intent);
    }

    private class MediaPlayerListeners implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (LOG_MEDIAPLAYER) {
                Log.d(TAG, "MediaPlayerListeners onPrepared");
            }
            // With a start offset, playback waits for onSeekComplete; e.g. startAt 90000 seeks to
            // 90 s and then starts. Zeroing startAt makes later videos and restarts begin at 0.
            if (config.startAt > 0) {
                if (LOG_MEDIAPLAYER) {
                    Log.d(TAG, "listener is seeking to " + config.startAt);
                }
                mp.seekTo(config.startAt);
                config.startAt = 0;
            }
            else {
                mp.start();
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (LOG_MEDIAPLAYER) {
                Log.d(TAG, "MediaPlayerListeners onSeekComplete");
            }
            // Runs after every seek, including jump and the single-file restart, so seeking while
            // paused also resumes playback.
            mp.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (LOG_MEDIAPLAYER) {
                Log.d(TAG, "MediaPlayerListeners onCompletion");
            }
            nextVideo(true);
        }
    }

    private void onMediaKey(KeyEvent key_event) {
        // Only the key-down half of a press is handled, so each press acts once rather than twice.
        if (key_event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (key_event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (mMediaPlayer.isPlaying()) {
                        pauseVideo();
                    }
                    else {
                        resumeVideo();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stopSelf();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // Rewind and fast forward move 10 seconds; jump clamps the target to the file.
                    jump(-10000);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    jump(10000);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    nextVideo(false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    previousVideo();
                    break;
                default:
                    // Do nothing
            }
        }
    }

    private void pauseVideo() {
        if (mMediaPlayer != null) {
            try {
                // On success the paused notification replaces the playing one; the catch drops the
                // player, after which key and call handling do nothing.
                mMediaPlayer.pause();
                notificationManager.notify(R.string.app_name, pausedNotification);
            }
            catch (IllegalStateException ise) {
                Log.e(TAG, "Unexpected bad MediaPlayer state", ise);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    private void resumeVideo() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
                notificationManager.notify(R.string.app_name, playingNotification);
            }
            catch (IllegalStateException ise) {
                Log.e(TAG, "Unexpected bad MediaPlayer state", ise);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    private void nextVideo(boolean completed_current) {
        boolean done_playing = false;
        // Advances while not on the last item; e.g. with 3 files at index 1 it moves to 2, and at
        // index 2 it falls through to the end-of-list handling.
        if (config.playlistHasMultiple() && config.currentVideo < config.playlist.length - 1) {
            config.currentVideo++;
            try {
                initVideo();
            }
            catch (Exception e) {
                done_playing = true;
            }
        }
        else if (completed_current) {
            switch(config.endPlayAction) {
                case Restart:
                    if (config.playlist.length == 1) {
                        // A single file restarts by seeking to 0, and onSeekComplete starts it
                        // again without a new prepare.
                        mMediaPlayer.seekTo(0);
                    }
                    else {
                        // Longer playlists wrap to the first item and prepare it afresh.
                        config.currentVideo = 0;
                        try {
                            initVideo();
                        }
                        catch (Exception e) {
                            done_playing = true;
                        }
                    }
                    break;

                default:
                    if (config.playlist.length == 1) {
                        // Storing 0 makes a later resume of a finished single file start from the
                        // beginning.
                        saveLastPos(0);
                    }
                    done_playing = true;
                    break;
            }
        }

        if (done_playing) {
            stopSelf();
        }
    }

    private void previousVideo() {
        boolean done_playing = false;
        // Previous does not wrap; on the first item it does nothing.
        if (config.playlistHasMultiple() && config.currentVideo > 0) {
            config.currentVideo--;
            try {
                initVideo();
            }
            catch (Exception e) {
                done_playing = true;
            }
        }

        if (done_playing) {
            stopSelf();
        }
    }

    /**
     * The target is clamped to the file. E.g. current 5000 with -10000 gives 0; with duration
     * 60000, current 55000 and +10000 the target 65000 becomes 59000, one second before the end.
     */
    private void jump(int delta) {
        int current = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        int destination;
        if (current+delta > mMediaPlayer.getDuration()) {
            destination = duration-1000;
        }
        else if (current+delta < 0) {
            destination = 0;
        }
        else {
            destination = current+delta;
        }

        mMediaPlayer.seekTo(destination);
    }

    private void saveLastPos(int pos) {
        // Positions are kept only for single-file playback with a preference key; playlists never
        // store one.
        if (config.prefLastPos != null && config.playlist.length == 1) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt(config.prefLastPos, pos);
            // commit writes synchronously, so the value is stored before onDestroy continues with
            // releasing the player.
            editor.commit();
        }
    }

    /**
     * Looks both methods up at run time so the class also runs where they are absent; if either
     * lookup fails, both handles are cleared and the fallbacks are used.
     */
    private void initForegroundCompat() {
        try {
            mStartForeground = getClass().getMethod("startForeground", new Class[] {
                int.class, Notification.class
            });
            mStopForeground = getClass().getMethod("stopForeground", new Class[] {
                boolean.class
            });
        }
        catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
        }
    }

    private void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            try {
                mStartForeground.invoke(this, new Object[] {
                    id, notification
                });
            }
            catch (Exception e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fallback path: mark the service foreground and post the notification directly under the
        // shared id.
        setForeground(true);
        notificationManager.notify(R.string.app_name, notification);
    }

    private void stopForegroundCompat() {
        if (mStopForeground != null) {
            try {
                // TRUE also removes the foreground notification.
                mStopForeground.invoke(this, new Object[] {
                    Boolean.TRUE
                });
            }
            catch (Exception e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            }
            return;
        }

        setForeground(false);
    }

    public class LocalBinder extends Binder {
        /**
         * True once a start has configured a live player; it does not query the player, so it
         * stays true while paused.
         */
        public boolean isPlaying() {
            return startIntent != null && mMediaPlayer != null;
        }

        public Intent getStartIntent() {
            return startIntent;
        }

        /**
         * Requires startIntent and mMediaPlayer to be set; copies the original start intent and
         * overwrites its position fields, e.g. the current millisecond offset as StartAt, so Play
         * continues where this service left off.
         */
        public Intent getResumeIntent() {
            Intent resume = new Intent(startIntent);
            resume.putExtra("com.torderex.videoplayer.StartAt", mMediaPlayer.getCurrentPosition());
            resume.putExtra("com.torderex.videoplayer.Playlist", ConfigByIntent.convertPlaylistToString(config.playlist));
            resume.putExtra("com.torderex.videoplayer.PlaylistPosition", config.currentVideo);
            resume.putExtra("com.torderex.videoplayer.AlreadyRandomized", config.alreadyRandomized);
            return resume;
        }
    }
}
