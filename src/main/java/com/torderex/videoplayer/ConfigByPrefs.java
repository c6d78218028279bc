/*
 * Fills a PlayConfig from the app's default shared preferences, setting each display, control and
 * end-of-play field unconditionally from its stored value or a literal fallback. The last-position
 * key is derived from the current playlist entry. The font size is stored as text and parsed.
 * Fields tied to the launch itself, such as the playlist, start position and launch flags, are
 * left alone.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.File;

public class ConfigByPrefs {
	public static void updateConfigWithSharedPreferences(PlayConfig config, Context context) {
		Resources resources = context.getResources();

	    // With readAgain false, the defaults from R.xml.preferences are applied once, and values
	    // the user has already saved are not overwritten.
	    PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
	    SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    config.fullScreen = shared_prefs.getBoolean(resources.getString(R.string.pref_full_screen), true);
	    config.hideSoftNav = shared_prefs.getBoolean(resources.getString(R.string.pref_hide_soft_nav), false);
	    config.enableHaptic = shared_prefs.getBoolean(resources.getString(R.string.pref_enable_haptic), true);
	    // Stored as an enum name. An unrecognised name falls back through fromString to Landscape,
	    // the same as the fallback given here.
	    config.playOrientation = PlayConfig.Orientation.fromString(shared_prefs.getString(resources.getString(R.string.pref_play_orientation), PlayConfig.Orientation.Landscape.name()));
	    config.zoom = PlayConfig.Zoom.fromString(shared_prefs.getString(resources.getString(R.string.pref_zoom), PlayConfig.Zoom.Aspect.name()));

	    config.showClock = shared_prefs.getBoolean(resources.getString(R.string.pref_show_clock), true);
	    config.showTimer = shared_prefs.getBoolean(resources.getString(R.string.pref_show_timer), true);
	    config.timerFormat = PlayConfig.TimerFormat.fromString(shared_prefs.getString(resources.getString(R.string.pref_timer_format), PlayConfig.TimerFormat.ElapsedTotal.name()));
	    config.showBatteryMeter = shared_prefs.getBoolean(resources.getString(R.string.pref_show_battery_info), true);
	    config.showSeekArea = shared_prefs.getBoolean(resources.getString(R.string.pref_show_seekarea), false);
	    config.persistSeekArea = shared_prefs.getBoolean(resources.getString(R.string.pref_persist_seekarea), false);
	    config.showProgressBar = shared_prefs.getBoolean(resources.getString(R.string.pref_show_progressbar), false);
	    config.showSubtitles = shared_prefs.getBoolean(resources.getString(R.string.pref_show_subtitles), true);
	    config.persistPauseMessage = shared_prefs.getBoolean(resources.getString(R.string.pref_persist_pause_message), true);
	    
	    // Needs currentVideo to be a valid index into playlist. With no playlist, the existing
	    // prefLastPos is kept.
	    if (config.playlist != null) {
	    	config.prefLastPos = VideoUtil.getLastPosPref(new File(config.playlist[config.currentVideo]));
	    }
	    
	    config.endPlayAction = PlayConfig.EndPlayAction.fromString(shared_prefs.getString(resources.getString(R.string.pref_end_play_action), PlayConfig.EndPlayAction.Wait.name()));

	    // The preference holds text, so a value that is not a number makes parseFloat throw
	    // NumberFormatException. The fallback "14" gives 14.0f.
	    config.fontSize = Float.parseFloat(shared_prefs.getString(resources.getString(R.string.pref_font_size), "14"));
	    
	    config.randomizePlaylists = shared_prefs.getBoolean(resources.getString(R.string.pref_randomize_playlists), false);
	    
	    config.enableTouchControl = shared_prefs.getBoolean(resources.getString(R.string.pref_enable_touch_control), true);
	    config.showTouchZones = shared_prefs.getBoolean(resources.getString(R.string.pref_show_touch_zones), true);
	    config.enableDragSeek = shared_prefs.getBoolean(resources.getString(R.string.pref_enable_drag_seek), true);
	    config.enableDragVolume = shared_prefs.getBoolean(resources.getString(R.string.pref_enable_drag_volume), true);
	    config.enableTrackball = shared_prefs.getBoolean(resources.getString(R.string.pref_enable_trackball), true);
	    config.enableBluetooth = shared_prefs.getBoolean(resources.getString(R.string.pref_enable_bluetooth), true);
	    
	    config.rememberBrightness = shared_prefs.getBoolean(resources.getString(R.string.pref_remember_brightness), false);
	}
}
