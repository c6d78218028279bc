/*
 * Applies launch extras on top of an existing PlayConfig, and packs a playlist into one string and
 * back. Booleans, font size and start position fall back to the config's current value when their
 * key is absent. String-valued settings are applied only when present, so the extras act as
 * overrides. Calling ConfigByPrefs.updateConfigWithSharedPreferences afterwards would overwrite
 * most of these fields, since it sets them unconditionally.
 */
package com.torderex.videoplayer;

import android.os.Bundle;

public class ConfigByIntent {
	public static final String INTENT_FULL_SCREEN = "com.torderex.videoplayer.FullScreen";
	public static final String INTENT_ENABLE_TOUCH_CONTROL = "com.torderex.videoplayer.EnableTouchControl";
	public static final String INTENT_ENABLE_TRACKBALL = "com.torderex.videoplayer.EnableTrackball";
	public static final String INTENT_ENABLE_BLUETOOTH = "com.torderex.videoplayer.EnableBluetooth";
	public static final String INTENT_ENABLE_HAPTIC = "com.torderex.videoplayer.EnableHaptic";
	public static final String INTENT_PLAY_ORIENTATION = "com.torderex.videoplayer.PlayOrientation";
	public static final String INTENT_ZOOM = "com.torderex.videoplayer.Zoom";
	public static final String INTENT_START_AT = "com.torderex.videoplayer.StartAt";
	public static final String INTENT_PERSIST_SEEKAREA = "com.torderex.videoplayer.PersistSeekArea";
	public static final String INTENT_SHOW_PROGRESSBAR = "com.torderex.videoplayer.ShowProgressBar";
	public static final String INTENT_SHOW_CLOCK = "com.torderex.videoplayer.ShowClock";
	public static final String INTENT_SHOW_TIMER = "com.torderex.videoplayer.ShowTimer";
	public static final String INTENT_TIMER_FORMAT = "com.torderex.videoplayer.TimerFormat";
	public static final String INTENT_SHOW_BATTERY_METER = "com.torderex.videoplayer.ShowBatteryMeter";
	public static final String INTENT_PERSIST_PAUSE_MESSAGE = "com.torderex.videoplayer.PersistPauseMessage";
	public static final String INTENT_SHOW_TOUCH_ZONES = "com.torderex.videoplayer.ShowTouchZones";
	public static final String INTENT_LAST_POS_PREF = "com.torderex.videoplayer.LastPosPref";
	public static final String INTENT_END_PLAY_ACTION = "com.torderex.videoplayer.EndPlayAction";
	public static final String INTENT_FONT_SIZE = "com.torderex.videoplayer.FontSize";
	public static final String INTENT_PLAYLIST = "com.torderex.videoplayer.Playlist";
	public static final String INTENT_PLAYLIST_POSITION = "com.torderex.videoplayer.PlaylistPosition";
	public static final String INTENT_INTERNAL_LAUNCH = "com.torderex.videoplayer.InternalLaunch";
	public static final String INTENT_ALREADY_RANDOMIZED = "com.torderex.videoplayer.AlreadyRandomized";
	
	/**
	 * String.split treats this separator as a regular expression, which matches it literally
	 * because it holds no special characters.
	 */
	public static final String PLAYLIST_DELIMITER = "<&'>";
	
	public static void updateConfigWithIntentExtras(PlayConfig config, Bundle extras) {
		// Null extras leave the config untouched.
		if (extras != null) {
			config.fullScreen = extras.getBoolean(INTENT_FULL_SCREEN, config.fullScreen);
			config.enableTouchControl = extras.getBoolean(INTENT_ENABLE_TOUCH_CONTROL, config.enableTouchControl);
			config.enableTrackball = extras.getBoolean(INTENT_ENABLE_TRACKBALL, config.enableTrackball);
			config.enableBluetooth = extras.getBoolean(INTENT_ENABLE_BLUETOOTH, config.enableBluetooth);
			config.enableHaptic = extras.getBoolean(INTENT_ENABLE_HAPTIC, config.enableHaptic);
			String s;
			if ((s = extras.getString(INTENT_PLAY_ORIENTATION)) != null) {
				// An unknown name falls back to the enum's default, here Landscape, rather than
				// failing.
				config.playOrientation = PlayConfig.Orientation.fromString(s);
			}
			if ((s = extras.getString(INTENT_ZOOM)) != null) {
				// Same fallback: an unknown zoom name becomes Aspect.
				config.zoom = PlayConfig.Zoom.fromString(s);
			}
			config.persistSeekArea = extras.getBoolean(INTENT_PERSIST_SEEKAREA, config.persistSeekArea);
			config.showProgressBar = extras.getBoolean(INTENT_SHOW_PROGRESSBAR, config.showProgressBar);
			config.showClock = extras.getBoolean(INTENT_SHOW_CLOCK, config.showClock);
			config.showTimer = extras.getBoolean(INTENT_SHOW_TIMER, config.showTimer);
			if ((s = extras.getString(INTENT_TIMER_FORMAT)) != null) {
				// An unknown name becomes ElapsedTotal.
				config.timerFormat = PlayConfig.TimerFormat.fromString(s);
			}
			config.showBatteryMeter = extras.getBoolean(INTENT_SHOW_BATTERY_METER, config.showBatteryMeter);
			config.persistPauseMessage = extras.getBoolean(INTENT_PERSIST_PAUSE_MESSAGE, config.persistPauseMessage);
			config.showTouchZones = extras.getBoolean(INTENT_SHOW_TOUCH_ZONES, config.showTouchZones);
			if ((s = extras.getString(INTENT_LAST_POS_PREF)) != null) {
				// Taken as given, replacing whatever key the config already holds.
				config.prefLastPos = s;
			}
			if ((s = extras.getString(INTENT_END_PLAY_ACTION)) != null) {
				// An unknown name becomes Wait.
				config.endPlayAction = PlayConfig.EndPlayAction.fromString(s);
			}
			config.fontSize = extras.getFloat(INTENT_FONT_SIZE, config.fontSize);
			config.startAt = extras.getInt(INTENT_START_AT, config.startAt);
			// These two have no fallback to the config, so an absent key resets them to false.
			config.internalLaunch = extras.getBoolean(INTENT_INTERNAL_LAUNCH);
			config.alreadyRandomized = extras.getBoolean(INTENT_ALREADY_RANDOMIZED);
		}
	}
	
	public static String convertPlaylistToString(String[] playlist) {
		// Entries are joined with the delimiter only between them, e.g. {"a", "b"} gives a<&'>b,
		// and an empty array gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < playlist.length; i++) {
			if (i > 0) {
				sb.append(PLAYLIST_DELIMITER);
			}
			sb.append(playlist[i]);
		}
		return sb.toString();
	}
	
	public static String[] convertStringToPlaylist(String s) {
		// An empty string gives a one-element array holding an empty string. Trailing empty
		// entries are dropped, and an entry that contains the delimiter comes back split in two.
		return s.split(PLAYLIST_DELIMITER);
	}
}
