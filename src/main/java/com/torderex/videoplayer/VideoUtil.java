/*
 * Reads and writes per-file playback state in the app's default shared preferences, with keys
 * built from a fixed prefix and the file's path.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class VideoUtil {
    private final SharedPreferences sharedPrefs;

    public VideoUtil(Context context) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Integer getLastPosForVideo(File f) {
        // A value of -1 marks an absent key and is turned into null, so a stored value of -1 also
        // reads as no position.
        Integer lastPos = sharedPrefs.getInt(getLastPosPref(f), -1);
        if (lastPos == -1) {
            lastPos = null;
        }
        return lastPos;
    }

    public String getLastPlayedVideo() {
        return sharedPrefs.getString("last_played", null);
    }

    public void setLastPlayedVideo(final String last) {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("last_played", last);
        // commit writes to disk before returning.
        editor.commit();
    }

    public static String getLastPlayPref(File f) {
        return "last_play_" + f.toString();
    }
    public static String getLastPosPref(File f) {
        return "last_pos_" + f.toString();
    }
}
