/*
 * Serves as both a launcher shortcut target and its creator. For an ACTION_CREATE_SHORTCUT request
 * it returns a shortcut intent pointing back to this activity. Otherwise it looks up the last
 * played video with its saved position and starts Play on it, or opens Choose when no video has
 * been recorded. It finishes itself on every path.
 */
package com.torderex.videoplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.torderex.videoplayer.R;
import com.torderex.videoplayer.Video;
import com.torderex.videoplayer.VideoUtil;
import com.torderex.videoplayer.util.A1Toast;

import java.io.File;

public class ResumeLastVideo extends Activity {
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        final VideoUtil video_util = new VideoUtil (this);
        final String last_video = video_util.getLastPlayedVideo ();

        final Intent intent_arg = getIntent ();
        final String    action = intent_arg.getAction ();
        if (Intent.ACTION_CREATE_SHORTCUT.equals (action)) {
            // The launcher is asking for a shortcut to be created

            final Intent                      intent = new Intent ();
            // The shortcut carries no data, so each tap resumes whichever video is last played at
            // that moment rather than a fixed file.
            final Intent shortcutIntent = new Intent (this, ResumeLastVideo.class);
            intent.putExtra (Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra (Intent.EXTRA_SHORTCUT_NAME, "Act 1 Resume Video");
            final Intent.ShortcutIconResource   iconResource =
                    Intent.ShortcutIconResource.fromContext (this, R.drawable.play_shortcut);
            intent.putExtra (Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            setResult (RESULT_OK, intent);
            finish ();
        }
        else {
            // The user actually tapped the shortcut and so we're launching the last video

            if (last_video != null) {
                final Video video = new Video ();
                video.file = new File (last_video);
                // Without a saved position, lastPos keeps its initial value.
                final Integer last_pos = video_util.getLastPosForVideo (video.file);
                if (last_pos != null) {
                    video.lastPos = last_pos;
                }

                // A recorded path can point to a deleted file; in that case only an error toast is
                // shown and nothing is launched.
                if (video.file.exists ()) {
                    A1Toast.makeA1Toast (this, "Resuming " + video.file,
                            Toast.LENGTH_LONG).show ();

                    final Intent        intent = new Intent (getApplicationContext (), Play.class);
                    intent.setData (Uri.fromFile (video.file));
                    intent.putExtra ("com.torderex.videoplayer.StartAt", video.lastPos);
                    intent.putExtra ("com.torderex.videoplayer.InternalLaunch", true);
                    startActivity (intent);
                }
                else {
                    A1Toast.makeA1Toast (this, "Couldn't find the last video: " +
                            last_video, Toast.LENGTH_LONG).show ();
                }
            }
            else {
                A1Toast.makeA1Toast (this, "There is no prior video to resume; " +
                        "play one first.", Toast.LENGTH_LONG).show ();
                // With no history the user is sent to Choose to pick a video.
                startActivity (new Intent (getApplicationContext (), Choose.class));
            }

            // Reached on every tap path, so this activity never stays on screen.
            finish ();
        }
    }
}
