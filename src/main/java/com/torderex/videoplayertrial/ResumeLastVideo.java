/*
 * Launches the Play activity on the last-played file at its saved position, or, for
 * ACTION_CREATE_SHORTCUT, returns a shortcut intent that opens this activity again. The file path
 * and position come from VideoUtil. A missing record sends the user to Choose; a missing file only
 * shows a toast. Each path ends in finish, so no screen of its own is shown.
 */
package com.torderex.videoplayertrial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.torderex.videoplayer.Video;
import com.torderex.videoplayer.VideoUtil;
import com.torderex.videoplayer.activity.Choose;
import com.torderex.videoplayer.util.A1Toast;

import java.io.File;

/**
 * This activity launches Play.class with the last-played video, or creates a
 * shortcut to itself when asked to.
 */
public class ResumeLastVideo extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoUtil video_util = new VideoUtil(this);
        String last_video = video_util.getLastPlayedVideo();

        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            Intent result = new Intent();
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(this, ResumeLastVideo.class));
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Act 1 Resume Video");
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.play_shortcut);
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            // The launcher receives the shortcut through this result, and the activity closes
            // without playing anything.
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            if (last_video != null) {
                Video video = new Video();
                video.file = new File(last_video);
                // With no stored position, lastPos keeps the default from Video.
                Integer last_pos = video_util.getLastPosForVideo(video.file);
                if (last_pos != null) {
                    video.lastPos = last_pos;
                }
    
                // Checked after the lookup; a file that was deleted or moved is only reported, not
                // played.
                if (video.file.exists()) {
                    A1Toast.makeA1Toast(this, "Resuming " + video.file, Toast.LENGTH_LONG).show();
    
                    Intent intent = new Intent(getApplicationContext(), Play.class);
                    intent.setData(Uri.fromFile(video.file));
                    intent.putExtra("com.torderex.videoplayer.StartAt", video.lastPos);
                    intent.putExtra("com.torderex.videoplayer.InternalLaunch", true);
                    startActivity(intent);
                }
                else {
                    A1Toast.makeA1Toast(this, "Couldn't find the last video: " + last_video, Toast.LENGTH_LONG).show();
                }
            }
            else {
                A1Toast.makeA1Toast(this, "There is no prior video to resume; play one first.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getApplicationContext(), Choose.class));
            }
    
            // Finishes in every non-shortcut case, whether Play or Choose was launched or only a
            // toast was shown.
            finish();
        }
    }
}
