package com.torderex.videoplayertrial;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.torderex.videoplayer.util.A1Toast;

public class Resume extends Activity {
    private static final String    TAG                 = "vp." + Resume.class.getSimpleName();

    private ServiceConnection    conn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is only read, never started: flags are 0, so the bind connects only if
        // PlayService is already running.
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The resume intent has to be taken before stopping the service, because stopping
                // releases the player.
                Intent resume = ((PlayService.LocalBinder) service).getResumeIntent();
                resume.setClass(Resume.this, Play.class);

                unbindService(conn);
                conn = null;

                stopService(new Intent(Resume.this, PlayService.class));
                startActivity(resume);
                A1Toast.makeA1Toast(Resume.this, "Resuming playback from the background.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Do nothing
            }
        };

        boolean bound = bindService(new Intent(this, PlayService.class), conn, 0);
        Log.d(TAG, "bindService returned " + bound);
        // The activity finishes in the connection callback, once Play is launched; a failed bind
        // brings no callback, so it finishes at once.
        if (!bound) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A connection still waiting, e.g. when PlayService is not running, is released here.
        if (conn != null) {
            unbindService(conn);
        }
        super.onDestroy();
    }
}
