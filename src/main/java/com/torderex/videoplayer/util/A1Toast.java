package com.torderex.videoplayer.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts; callers position and show the one returned.
 */
public class A1Toast {
	public static Toast makeA1Toast(Context context, CharSequence text, int duration) {
		// Nothing is shown here. duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		return Toast.makeText(context, text, duration);
	}
}
