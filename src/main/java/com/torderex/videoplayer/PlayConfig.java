/*
 * Holds every setting for one playback session as public fields, filled by ConfigByPrefs and
 * ConfigByIntent. Each nested enum's fromString turns a stored or passed name into a value,
 * falling back to a default instead of throwing. prepBeforePlay shuffles a multi-item playlist
 * once when randomizing is on.
 */
package com.torderex.videoplayer;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;

public class PlayConfig {
	public enum Zoom {
		Full, Aspect, AspectFull;
		
		public static Zoom fromString(String s) {
			Zoom t;
			try {
				// valueOf is case-sensitive and throws for an unknown name or for null. Both cases
				// are caught here and give Aspect.
				t = valueOf(s);
			} catch (Exception e) {
				t = Aspect;
			}
			return t; 
		}
	};
	
	public enum Orientation {
		Landscape, Portrait, Sensor;
		
		public static Orientation fromString(String s) {
			Orientation t;
			try {
				t = valueOf(s);
			} catch (Exception e) {
				t = Landscape;
			}
			return t; 
		}
	};
	
	public enum TimerFormat {
		Elapsed, ElapsedTotal, Remaining, RemainingTotal;
		
		public static TimerFormat fromString(String s) {
			TimerFormat t;
			try {
				t = valueOf(s);
			} catch (Exception e) {
				t = ElapsedTotal;
			}
			return t; 
		}
	};
	
	public enum EndPlayAction {
		Wait, Restart, Select;
		
		public static EndPlayAction fromString(String s) {
			EndPlayAction t;
			try {
				t = valueOf(s);
			} catch (Exception e) {
				t = Wait;
			}
			return t; 
		}
	};
	
	/**
	 * Null means no playlist; hasPlaylist and the two size checks all test this first.
	 */
	public String[] playlist;
	public int currentVideo;
	public Uri uri;
	public int startAt;
	public boolean fullScreen;
	public boolean hideSoftNav;
	public Orientation playOrientation;
	public Zoom zoom;
	public boolean showClock;
	public boolean showTimer;
	public TimerFormat timerFormat;
	public boolean showBatteryMeter;
	public boolean showSeekArea;
	public boolean persistSeekArea;
	public boolean showProgressBar;
	public boolean enableTouchControl;
	public boolean showSubtitles;
	public boolean persistPauseMessage;
	public boolean showTouchZones;
	public String prefLastPos;
	public EndPlayAction endPlayAction;
	public float fontSize;
	public boolean randomizePlaylists;
	public boolean alreadyRandomized;
	public boolean enableTrackball;
	public boolean enableBluetooth;
	public boolean enableDragSeek;
	public boolean enableDragVolume;
	public boolean enableHaptic;
	public boolean rememberBrightness;
	public boolean internalLaunch;
	
	public boolean playlistHasSingle() {
		return (playlist != null && playlist.length == 1);
	}
	
	public boolean playlistHasMultiple() {
		return (playlist != null && playlist.length > 1);
	}
	
	public boolean hasPlaylist() {
		return (playlist != null);
	}
	
	public void prepBeforePlay() {
    	if (randomizePlaylists && !alreadyRandomized && playlistHasMultiple()) {
    		// Arrays.asList is backed by the array, so the shuffle reorders playlist itself in
    		// place.
    		Collections.shuffle(Arrays.asList(playlist));
    		// The flag keeps a second call, or a relaunch that passes it in the extras, from
    		// shuffling again.
    		alreadyRandomized = true;
    	}
	}
}
