package com.torderex.videoplayer.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.torderex.videoplayer.ConfigByIntent;
import com.torderex.videoplayer.ConfigByPrefs;
import com.torderex.videoplayer.PlayConfig;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.activity.Resume;
import com.torderex.videoplayer.receiver.MediaKeyBroadcastReceiver;

/**
 * Plays a playlist in the background as a foreground service, reacting to media keys, incoming
 * calls and the notification's Play action.
 */
public class PlayService extends Service {
	private static final String TAG = "vp." + PlayService.class.getSimpleName();
	private static final boolean LOG_LIFECYCLE = false;
	private static final boolean LOG_MEDIAPLAYER = false;
	/**
	 * The app name string resource id doubles as the notification id; pause and resume notify with
	 * the same id so they replace the foreground notification.
	 */
	private static final int NOTIFICATION_ID = R.string.app_name;

	private final LocalBinder binder = new LocalBinder();
	private Intent startIntent;
	private MediaPlayer mMediaPlayer;
	private PlayConfig config;
	private boolean useMediaKeys;
	private NotificationManager notificationManager;
	private TelephonyManager telephonyManager;
	private AudioManager audioManager;
	private ComponentName mediaKeyReceiverName;
	private MediaKeyBroadcastReceiver.MediaKeyRebroadcastReceiver mediaKeyRebroadcastReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once at creation; onDestroy tests the same flag so unregistering matches
		// registering.
		useMediaKeys = shared_prefs.getBoolean(getResources().getString(R.string.pref_enable_bluetooth), true);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String package_name = getPackageName();
		// The phone listener is used only when READ_PHONE_STATE is granted; otherwise
		// telephonyManager stays null and every call on it is skipped.
		if (getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, package_name) == PackageManager.PERMISSION_GRANTED)
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Only enable media key broadcast receiver if requested in the settings, and if
		// running on API 8+.
		if (useMediaKeys && android.os.Build.VERSION.SDK_INT >= 8) {
			// API 8 calls are kept in a Runnable so they can carry @TargetApi
			new Runnable() {
				@TargetApi(8)
				@Override
				public void run() {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					mediaKeyReceiverName = new ComponentName(getPackageName(), MediaKeyBroadcastReceiver.class.getName());
					audioManager.registerMediaButtonEventReceiver(mediaKeyReceiverName);

					// MediaKeyBroadcastReceiver just rebroadcasts a media key event coming
					// in from a MEDIA_BUTTON intent under an internal intent action;  this
					// code picks up that intent so we can do something with the event.
					mediaKeyRebroadcastReceiver = new MediaKeyBroadcastReceiver.MediaKeyRebroadcastReceiver() {
						@Override
						public void onReceive(KeyEvent key_event) {
							// Keys are ignored until a video is loaded, since onMediaKey uses the
							// player without a null check.
							if (binder.isPlaying())
								onMediaKey(key_event);
						}
					};
					MediaKeyBroadcastReceiver.registerMediaKeyRebroadcastReceiver(PlayService.this,
						mediaKeyRebroadcastReceiver);
				}
			}.run();
		}
	}

	@Override
	public void onDestroy() {
		// Only do this if running on API 8+.
		if (useMediaKeys && android.os.Build.VERSION.SDK_INT >= 8) {
			// API 8 calls are kept in a Runnable so they can carry @TargetApi
			new Runnable() {
				@TargetApi(8)
				@Override
				public void run() {
					audioManager.unregisterMediaButtonEventReceiver(
					  mediaKeyReceiverName);
					unregisterReceiver(mediaKeyRebroadcastReceiver);
				}
			}.run();
		}

		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		// The position is saved only while playing, so a paused player keeps any earlier saved
		// value.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				saveLastPos(mMediaPlayer.getCurrentPosition());

			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException ise) {
				// A player left idle by a failed initVideo cannot be stopped; it is still released.
			}
			mMediaPlayer.release();
		}

		notificationManager.cancel(NOTIFICATION_ID);
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// Bail if we are requested to start service with no intent.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		// resume is set when we get called because someone pressed the Play
		// option in the notification
		} else if (intent.getBooleanExtra("resume", false)) {
			resumeVideo();
			return START_STICKY;
		} else {
			// Kept so the binder can build a resume intent; setting it also makes isPlaying true
			// once the player exists.
			startIntent = intent;
			Bundle extras = intent.getExtras();

			// Later steps win: prefs override the intent's playlist values, then intent extras
			// override prefs, before prepBeforePlay runs.
			config = new PlayConfig();
			config.playlist = extras.getStringArray("com.torderex.videoplayer.Playlist");
			config.currentVideo = extras.getInt("com.torderex.videoplayer.PlaylistPosition");
			ConfigByPrefs.updateConfigWithSharedPreferences(config, this);
			ConfigByIntent.updateConfigWithIntentExtras(config, extras);
			config.prepBeforePlay();

			// A new player replaces any earlier one, which is released first.
			if (mMediaPlayer != null)
				mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();

			try {
				initVideo();
			} catch (Exception e) {
				Log.e(TAG, "Error while setting up video", e);
				stopSelf();
				return START_NOT_STICKY;
			}

			startForeground(NOTIFICATION_ID, createPlayingNotification());

			if (telephonyManager != null)
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			// Make sure we are restarted if killed due to being behind in the
			// process hierarchy.
			return START_STICKY;
		}
	}

	/**
	 * Resets first so the same player can load the next playlist entry. prepare() is synchronous,
	 * so onPrepared has fired before this returns.
	 */
	private void initVideo() throws Exception {
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		Log.d(TAG, "Playing in background: " + config.playlist[config.currentVideo]);
		mMediaPlayer.setDataSource(config.playlist[config.currentVideo]);

		MediaPlayerListeners listeners = new MediaPlayerListeners();
		mMediaPlayer.setOnPreparedListener(listeners);
		mMediaPlayer.setOnSeekCompleteListener(listeners);
		mMediaPlayer.setOnCompletionListener(listeners);
		mMediaPlayer.prepare();
	}

	private Notification createPlayingNotification() {
		Intent notification_intent = new Intent(this, Resume.class);
		PendingIntent con_intent =
		  PendingIntent.getActivity(this, 0, notification_intent, 0);

		// The v7 support compat builder provides the media style.
		android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentTitle("Video Playing in Background")
			.setContentText("Select to watch the video")
			.setTicker("Video now playing in the background; use the notification bar to view again.")
			.setSmallIcon(R.drawable.act_one_white_24dp)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
			.setCategory(Notification.CATEGORY_TRANSPORT)
			.setOnlyAlertOnce(true) // Prevent repeated sound each time we pause/resume to update
			.setOngoing(true) // don't let people swipe the thing away
			.setContentIntent(con_intent)
			.setLocalOnly(true) // No bridging to the wearables
			.setStyle(new NotificationCompat.MediaStyle())
			.addAction(R.drawable.ic_menu_play, "Play",
			  PendingIntent.getService(this, 9, new Intent(this, PlayService.class).putExtra("resume", true), 0));

		return builder.build();
	}

	private Notification createPausedNotification() {
		Intent notification_intent = new Intent(this, Resume.class);
		PendingIntent con_intent =
		  PendingIntent.getActivity(this, 0, notification_intent, 0);

		android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentTitle("Video Playing in Background")
			.setContentText("Select to watch the video")
			.setTicker("Video now playing in the background; use the notification bar to view again.")
			.setSmallIcon(R.drawable.stat_notification)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setContentIntent(con_intent)
			.setLocalOnly(true)
			.addAction(R.drawable.ic_menu_play, "Play",
			  PendingIntent.getService(this, 9, new Intent(this, PlayService.class).putExtra("resume", true), 0));

		return builder.build();
	}

	private class MediaPlayerListeners implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnCompletionListener {
		public void onPrepared(MediaPlayer mp) {
			// A start offset is applied once: it is cleared after the first seek so later videos
			// start at zero, and playback then begins in onSeekComplete.
			if (config.startAt > 0) {
				mp.seekTo(config.startAt); // Will trigger onSeekComplete
				// Only seek to start in first video
				config.startAt = 0;
			} else {
				mp.start();
			}
		}

		public void onSeekComplete(MediaPlayer mp) {
			mp.start();
		}

		public void onCompletion(MediaPlayer mp) {
			nextVideo(true);
		}
	}

	private void onMediaKey(KeyEvent key_event) {
		if (key_event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (key_event.getKeyCode()) {
			// Fast forward and rewind skip 10000 ms, that is 10 seconds.
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				jump(10000);
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				jump(-10000);
				break;
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (mMediaPlayer.isPlaying())
					pauseVideo();
				else
					resumeVideo();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				nextVideo(false);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				previousVideo();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				stopSelf();
				break;
			}
		}
	}

	/**
	 * After a bad state the player is released and nulled; isPlaying then reports false, so media
	 * keys stop acting.
	 */
	private void pauseVideo() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.pause();
				notificationManager.notify(NOTIFICATION_ID, createPausedNotification());
			} catch (IllegalStateException ise) {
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
				notificationManager.notify(NOTIFICATION_ID, createPlayingNotification());
			} catch (IllegalStateException ise) {
				Log.e(TAG, "Unexpected bad MediaPlayer state", ise);
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * complete_current is true only on natural completion; a NEXT key at the end of the list does
	 * nothing.
	 */
	private void nextVideo(boolean complete_current) {
		boolean done_playing = false;
		if (config.playlistHasMultiple() &&
		  config.currentVideo < config.playlist.length - 1) {
			config.currentVideo++;

			try {
				initVideo();
			} catch (Exception e) {
				// Stop the service on error.
				done_playing = true;
			}
		} else if (complete_current) {
			// We are at the end of the playlist when this occurs, so what we
			// do next depends on the end-play setting.
			switch (config.endPlayAction) {
			case Restart:
				// Just seek to start of only video if we just restart it
				if (config.playlist.length == 1) {
					mMediaPlayer.seekTo(0); // Will trigger onSeekComplete
				} else {

					config.currentVideo = 0;
					try {
						initVideo();
					} catch (Exception e) {
						done_playing = true;
					}
				}

				break;
			default:
				// Reset saved playing position when playing one video and it
				// finishes.
				if (config.playlist.length == 1) {
					// A finished single video stores position 0 so the next run starts from the
					// beginning.
					saveLastPos(0);
				}

				done_playing = true;
				break;
			}
		}

		if (done_playing)
			this.stopSelf();
	}

	private void previousVideo() {
		boolean done_playing = false;
		if (config.playlistHasMultiple() &&
		  config.currentVideo > 0) {
			config.currentVideo--;

			try {
				initVideo();
			} catch (Exception e) {
				// Stop the service on error.
				done_playing = true;
			}
		}

		if (done_playing)
			this.stopSelf();
	}

	/**
	 * Clamps the target into the track: jumping past the end lands 1000 ms before it, e.g. at
	 * 55000 of 60000 with +10000 it seeks to 59000; below zero it seeks to 0.
	 */
	private void jump(int jump_diff) {
		int current_pos = mMediaPlayer.getCurrentPosition();
		int duration = mMediaPlayer.getDuration();
		int target_time;
		if (current_pos + jump_diff > mMediaPlayer.getDuration())
			target_time = duration - 1000;
		else if (current_pos + jump_diff < 0)
			target_time = 0;
		else
			target_time = current_pos + jump_diff;

		mMediaPlayer.seekTo(target_time);
	}

	// If we know where to save last playing position for this video, and the only video
	// playing is the one we are done playing, save the last position to shared
	// prefs so it can be resumed.
	private void saveLastPos(int last_pos) {
		// Saved only for one-video playlists whose config names a pref key.
		if (config.prefLastPos != null && config.playlist.length == 1) {
			SharedPreferences shared_prefs =
			    PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shared_prefs.edit();
			editor.putInt(config.prefLastPos, last_pos);
			editor.commit();
		}
	}

	// Pause the video when a phone call comes in.
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only ringing pauses; the call ending does not resume.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				pauseVideo();
			}
		}
	};

	public class LocalBinder extends Binder {
		// Is video loaded?
		public boolean isPlaying() {
			return PlayService.this.startIntent != null &&
			  PlayService.this.mMediaPlayer != null;
		}

		// Intent the service was started with
		public Intent getStartIntent() {
			return PlayService.this.startIntent;
		}

		// Return intent for Resume to use (based on start intent
		// with start time, current video, etc. added)
		public Intent getResumeIntent() {
			// Copies the start intent and overrides position, playlist, index and shuffle state so
			// Resume continues where the service is (marked internal so Play takes StartAt); this
			// needs the player to be non-null.
			Intent resume_intent = new Intent(PlayService.this.startIntent);
			resume_intent.putExtra("com.torderex.videoplayer.InternalLaunch", true);
			resume_intent.putExtra("com.torderex.videoplayer.StartAt", PlayService.this.mMediaPlayer.getCurrentPosition());
			resume_intent.putExtra("com.torderex.videoplayer.Playlist",
				ConfigByIntent.convertPlaylistToString(PlayService.this.config.playlist));
			resume_intent.putExtra("com.torderex.videoplayer.PlaylistPosition", PlayService.this.config.currentVideo);
			resume_intent.putExtra("com.torderex.videoplayer.AlreadyRandomized", PlayService.this.config.alreadyRandomized);
			return resume_intent;
		}
	}
}
