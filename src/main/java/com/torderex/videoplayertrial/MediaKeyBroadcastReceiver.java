/*
 * Relays system media-button key events to listeners inside the app. onReceive accepts only
 * ACTION_MEDIA_BUTTON, takes its KeyEvent extra and re-sends it under ACTION_MEDIA_KEY.
 * registerMediaKeyRebroadcastReceiver subscribes a MediaKeyRebroadcastReceiver to that action, and
 * that class unwraps the event for its subclass's onReceive. The send and the registration both
 * use the same permission constant, so delivery needs it on both sides.
 */
package com.torderex.videoplayertrial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

/**
 * Receives the system "media button" broadcast and rebroadcasts its key event
 * under this app's own action, to be handled by MediaKeyRebroadcastReceiver subclasses.
 */
public class MediaKeyBroadcastReceiver extends BroadcastReceiver {
    private static final boolean LOG_DEBUG = false;
    private static final String TAG = "vp." + MediaKeyBroadcastReceiver.class.getSimpleName();

    /**
     * Using the fully qualified class name as a prefix keeps the action and extra keys apart from
     * other apps' names.
     */
    private static final String MY_INTENT_NAMESPACE = MediaKeyBroadcastReceiver.class.getName();

    public static final String ACTION_MEDIA_KEY = MY_INTENT_NAMESPACE + ".media_key";
    public static final String EXTRA_KEY_EVENT = MY_INTENT_NAMESPACE + ".key_event";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intent_action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent_action)) {
            // "media button" device button: play/pause etc.
            KeyEvent e = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A media-button broadcast with no key event extra is dropped.
            if (e != null) {
                rebroadcastMediaKeyEvent(context, e);
            }
        }
    }

    private void rebroadcastMediaKeyEvent(Context context, KeyEvent key_event) {
        Intent intent = new Intent(ACTION_MEDIA_KEY);
        intent.putExtra(EXTRA_KEY_EVENT, key_event);
        // Only receivers holding the app's signature permission get it.
        context.sendBroadcast(intent, com.torderex.videoplayer.receiver.MediaKeyBroadcastReceiver.PERMISSION_MEDIA_KEY);
    }

    /**
     * Passing the permission here means only senders holding it reach this receiver; the null
     * scheduler runs onReceive on the main thread.
     */
    public static void registerMediaKeyRebroadcastReceiver(Context context, MediaKeyRebroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ACTION_MEDIA_KEY),
                com.torderex.videoplayer.receiver.MediaKeyBroadcastReceiver.PERMISSION_MEDIA_KEY, null);
    }

    public static abstract class MediaKeyRebroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Declared final so subclasses always receive the unwrapped event; key_event is null
            // if the extra is missing.
            final KeyEvent key_event = intent.getParcelableExtra(MediaKeyBroadcastReceiver.EXTRA_KEY_EVENT);
            onReceive(key_event);
        }
        public abstract void onReceive(KeyEvent key_event);
    }

}
