package com.torderex.videoplayer.cap;

import android.annotation.TargetApi;
import android.view.Window;
import android.view.WindowManager;

// Wraps access to WindowManager.LayoutParams.buttonBrightness,
// kept in its own class so it is only touched where API 8 is available.

@TargetApi(8)
public class ButtonBrightness {
	
	private final Window window;
	
	public ButtonBrightness(Window window) {
		this.window = window;
	}
	
	/**
	 * The attributes are read, changed and written back whole, so other window attributes keep
	 * their current values.
	 */
	public void set(float brightness) {
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.buttonBrightness = brightness;
		window.setAttributes(lp);
	}
	
	/**
	 * Returns the value from the window's current attributes.
	 */
	public float get() {
		WindowManager.LayoutParams lp = window.getAttributes();
		return lp.buttonBrightness;
	}
}
