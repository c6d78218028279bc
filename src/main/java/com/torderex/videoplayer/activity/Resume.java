/*
 * Hands playback from the background service back to the Play activity. It binds to an already
 * running PlayService, takes its resume intent, stops the service and starts Play with that
 * intent, then closes itself at once.
 */
package com.torderex.videoplayer.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.torderex.videoplayer.service.PlayService;
import com.torderex.videoplayer.util.A1Toast;

public class Resume extends Activity {
    private static final String TAG = "vp." + Resume.class.getSimpleName ();

    private ServiceConnection   conn;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // Kept in a field so onDestroy can tell whether the binding is still open; it is set to
        // null after unbinding.
        conn = new ServiceConnection () {
            @Override
            public void onServiceConnected (ComponentName className, IBinder service) {
                Intent resume = ((PlayService.LocalBinder) service).getResumeIntent ();
                // Redirects the service's intent to Play, keeping its data and extras.
                resume.setClass (Resume.this, Play.class);

                unbindService (conn);
                conn = null;
                stopService (new Intent (Resume.this, PlayService.class));

                startActivity (resume);

                A1Toast.makeA1Toast (Resume.this, "Resuming playback from the background.",
                        Toast.LENGTH_SHORT).show ();
            }

            @Override
            public void onServiceDisconnected (ComponentName className) {
            }
        };

        // Flags of 0 omit BIND_AUTO_CREATE, so no service is started just to be bound; the
        // connection only fires if PlayService is already running.
        boolean bound = bindService (new Intent (this, PlayService.class), conn, 0);

        Log.d (TAG, "bindService returned " + bound);

        finish ();
    }

    @Override
    protected void onDestroy () {
        // A connection still waiting, as when no PlayService is running, is released here.
        if (conn != null)
            unbindService (conn);
        super.onDestroy ();
    }
}
