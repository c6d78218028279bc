/*
 * Holds app-wide constants and small helpers: the build cutoff check, intents for the paid listing
 * and the help screen, a touch-swallowing listener and a cached resource flag.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.torderex.videoplayer.activity.Help;

import java.util.Calendar;

public class Constants {
	public static final String PACKAGE_TRIAL = "com.torderex.videoplayertrial";
	public static final String PACKAGE_FULL = "com.torderex.videoplayerfull";
	
	public static final String TAG_PREFIX = "vp.";
	
	public static final int MAX_BOOKMARKS = 20;
	
	// Expiration date of builds
	private static final long EXPIRATION_DATE;
	static {
		// Computed once when the class loads, in the device's default time zone.
		Calendar cal = Calendar.getInstance();
		cal.set(2018, 1, 1, 0, 0, 0);
		EXPIRATION_DATE = cal.getTimeInMillis();
	}

	public static boolean isApplicationExpired() {
		return (EXPIRATION_DATE < System.currentTimeMillis());
	}
	
	public static Intent getPaidAppMarketIntent() {
		Uri uri = Uri.parse("market://search?q=pname:" + PACKAGE_FULL);
		// NEW_TASK lets the intent start from a context that is not an activity.
		return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	
	public static Intent getHelpIntent(Context context) {
		return new Intent(context, Help.class);
	}
	
	// Swallows all touch events
	public static final View.OnTouchListener ONTOUCH_CONSUME = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true marks each event handled, so the view's own onTouchEvent is never
			// called.
			return true;
		}
	};
	
	private static Boolean isTr = null;
	
	public static boolean isTr(Context context) {
		// Read once and cached; the context passed on later calls is not used.
		if (isTr == null) {
			isTr = context.getResources().getBoolean(R.bool.is_tr);
		}
		return isTr;
	}
}
