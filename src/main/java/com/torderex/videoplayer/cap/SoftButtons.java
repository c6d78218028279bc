/*
 * Looks up View's getSystemUiVisibility and setSystemUiVisibility methods and the visible,
 * low-profile and hide-navigation flag values by reflection once, in the static initializer. It
 * publishes the outcome as supportsSoftButtons plus three int flag fields. The two static wrappers
 * then call the looked-up methods on a given view, logging and swallowing any failure. Callers
 * should check supportsSoftButtons before using the flags, since all three are 0 when support is
 * missing.
 */
package com.torderex.videoplayer.cap;

import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Accesses the system UI visibility API through reflection so that
// it is only used where the platform provides it.

public class SoftButtons {

	private static final String TAG = "vp." + SoftButtons.class.getSimpleName();
	/**
	 * Both Method fields stay null if either lookup fails, and supportsSoftButtons is then false.
	 */
	private static Method getSystemUiVisibilityMethod;
	private static Method setSystemUiVisibilityMethod;
	
	public static boolean supportsSoftButtons;
	public static int SYSTEM_UI_FLAG_VISIBLE;
	public static int SYSTEM_UI_FLAG_LOW_PROFILE;
	public static int SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	// Some devices name the equivalent fields STATUS_BAR_* instead of
	// SYSTEM_UI_FLAG_*, so those are tried as a fallback.

	static {
		// ok gates each later step, so the first missing method or required flag skips the rest
		// and leaves every published flag at 0.
		boolean ok = true;
		int flag_visible = 0;
		int flag_low_profile = 0;
		int flag_hide_navigation = 0;
	
		try {
			getSystemUiVisibilityMethod = View.class.getMethod("getSystemUiVisibility");
			setSystemUiVisibilityMethod = View.class.getMethod("setSystemUiVisibility", Integer.TYPE);
		}
		catch(Exception e) {
			ok = false;
		}

		if (ok) {
			try {
				Field f = View.class.getDeclaredField("SYSTEM_UI_FLAG_VISIBLE");
				// getInt(null) reads a static field, so no View instance is needed.
				flag_visible = f.getInt(null);
			}
			catch (Exception e) {
				try {
					Field f = View.class.getDeclaredField("STATUS_BAR_VISIBLE");
					flag_visible = f.getInt(null);
				}
				catch (Exception e2) {
					ok = false;
				}
			}
		}
		
		if (ok) {
			try {
				Field f = View.class.getDeclaredField("SYSTEM_UI_FLAG_LOW_PROFILE");
				flag_low_profile = f.getInt(null);
			}
			catch (Exception e) {
				try {
					Field f = View.class.getDeclaredField("STATUS_BAR_HIDDEN");
					flag_low_profile = f.getInt(null);
				}
				catch (Exception e2) {
					ok = false;
				}
			}
		}
		
		if (ok) {
			try {
				Field f = View.class.getDeclaredField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
				flag_hide_navigation = f.getInt(null);
			}
			catch (Exception e) {
				// A missing hide-navigation flag does not clear ok; it reuses whichever
				// low-profile value was found.
				flag_hide_navigation = flag_low_profile;
			}
		}
		
		if (ok) {
			supportsSoftButtons = true;
			SYSTEM_UI_FLAG_VISIBLE = flag_visible;
			SYSTEM_UI_FLAG_LOW_PROFILE = flag_low_profile;
			SYSTEM_UI_FLAG_HIDE_NAVIGATION = flag_hide_navigation;
		}
		else {
			supportsSoftButtons = false;
			SYSTEM_UI_FLAG_VISIBLE = 0;
			SYSTEM_UI_FLAG_LOW_PROFILE = 0;
			SYSTEM_UI_FLAG_HIDE_NAVIGATION = 0;
		}
	}

	public static int getSystemUiVisibility(View v) {
		int i = 0;
		try {
			// If the lookup failed, the Method is null and invoke throws; the catch logs it and 0
			// is returned.
			i = ((Integer) getSystemUiVisibilityMethod.invoke(v)).intValue();
		}
		catch (Exception e) {
			Log.e(TAG, "Can't invoke getSystemUiVisibility via reflection", e);
		}
		return i;
	}

	public static void setSystemUiVisibility(View v, int i) {
		try {
			// Integer.valueOf boxes the int for the reflective call; exceptions are logged, not
			// rethrown, so the caller never sees a failure.
			setSystemUiVisibilityMethod.invoke(v, Integer.valueOf(i));
			Log.i(TAG, "Set system UI to " + i);
		}
		catch (Exception e) {
			Log.e(TAG, "Can't invoke setSystemUiVisibility via reflection", e);
		}
	}
}
