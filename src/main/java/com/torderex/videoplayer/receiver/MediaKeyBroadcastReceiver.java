/*
 * Catches system media-button intents and re-sends their key event under this package's own
 * action, guarded by PERMISSION_MEDIA_KEY. registerMediaKeyRebroadcastReceiver listens for that
 * action with the same permission. Its MediaKeyRebroadcastReceiver subclass unwraps the event and
 * hands it to an abstract callback.
 */
package com.torderex.videoplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

public class MediaKeyBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "vp." + MediaKeyBroadcastReceiver.class.getSimpleName();
	private static final boolean LOG_DEBUG = false;
	private static final String MY_INTENT_NAMESPACE = MediaKeyBroadcastReceiver.class.getName();

	public static final String ACTION_MEDIA_KEY = MY_INTENT_NAMESPACE + ".media_key";
	public static final String EXTRA_KEY_EVENT = MY_INTENT_NAMESPACE + ".key_event";
	/** A signature permission, declared in the manifest, that both ends of the rebroadcast hold. */
	public static final String PERMISSION_MEDIA_KEY = MY_INTENT_NAMESPACE + ".permission";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored, and a media-button intent without a key event is dropped.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null)
				rebroadcastMediaKeyEvent(context, event);
		}
	}

	private void rebroadcastMediaKeyEvent(Context context, KeyEvent key_event) {
		Intent intent = new Intent(ACTION_MEDIA_KEY);
		intent.putExtra(EXTRA_KEY_EVENT, key_event);
		context.sendBroadcast(intent, PERMISSION_MEDIA_KEY);
	}

	public static void registerMediaKeyRebroadcastReceiver(Context context, MediaKeyRebroadcastReceiver receiver) {
		// The permission limits senders to holders of it; the null handler means onReceive runs on
		// the main thread.
		context.registerReceiver(receiver, new IntentFilter(ACTION_MEDIA_KEY), PERMISSION_MEDIA_KEY, null);
	}

	public static abstract class MediaKeyRebroadcastReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// A missing extra reaches the callback as null.
			onReceive((KeyEvent) intent.getParcelableExtra(EXTRA_KEY_EVENT));
		}

		abstract public void onReceive(KeyEvent key_event);
	}
}
