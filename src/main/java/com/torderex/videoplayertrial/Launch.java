/*
 * Decides at start-up where the app goes next. onCreate loads preferences, removes stale per-video
 * playback entries, and checks whether both the full and the trial package are installed; if so it
 * shows a non-cancelable notice whose dismissal resumes through continueLaunch. continueLaunch
 * records the running version code, then sends first-time users to Welcome, shows release notes
 * after an upgrade, shows a tip dialog if tips are on, or goes straight to Choose. Dialogs are
 * created through showDialog and onCreateDialog, and their dismiss listeners carry the flow on, so
 * most paths end by starting another activity and finishing this one.
 */
package com.torderex.videoplayertrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.torderex.videoplayer.TipDialog;
import com.torderex.videoplayer.activity.Choose;
import com.torderex.videoplayer.util.A1Toast;
import com.torderex.videoplayer.util.DialogUtil;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity which launches either the Choose activity or the Welcome activity.
 */
public class Launch extends Activity {
    private static final boolean LOG_LIFECYCLE = false;
    private static final String TAG = "vp." + Launch.class.getSimpleName();

    /**
     * 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms; cleanupPrefs drops saved playback data only for
     * videos last played before now minus this span.
     */
    private static final long EXPIRE_PREFS_AFTER = 14l * 24l * 60l * 60l * 1000l;	// 14 days

    /**
     * Ids passed to showDialog and mapped to builders in onCreateDialog; they must stay distinct.
     */
    private static final int DIALOG_RELEASE_NOTES = 1;
    private static final int DIALOG_TIP = 2;
    private static final int DIALOG_TRIAL_UNNECESSARY1 = 3;	// Launching the full version, trial present
    private static final int DIALOG_TRIAL_UNNECESSARY2 = 4;	// Launching the trial version, full present

    private Resources resources;
    private SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();

        // Preferences must be loaded here, before cleanupPrefs and continueLaunch, because both
        // read sharedPrefs.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        cleanupPrefs();
        migratePrefs();

        String package_name = getPackageName();
        PackageManager pm = getPackageManager();
        // getPackageInfo throws NameNotFoundException when the other package is absent, so the
        // catch is the normal path; finding it shows the notice instead, and the launch resumes
        // only when that notice is dismissed.
        if ("com.torderex.videoplayerfull".equals(package_name)) {
            try {
                pm.getPackageInfo("com.torderex.videoplayertrial", 0);
                showDialog(DIALOG_TRIAL_UNNECESSARY1);
            } catch (PackageManager.NameNotFoundException e) {
                // continue with the regularly scheduled launch
                continueLaunch();
            }
        } else if ("com.torderex.videoplayertrial".equals(package_name)) {
            try {
                pm.getPackageInfo("com.torderex.videoplayerfull", 0);
                showDialog(DIALOG_TRIAL_UNNECESSARY2);
            } catch (PackageManager.NameNotFoundException e) {
                // continue with the regularly scheduled launch
                continueLaunch();
            }
        } else {
            // Any other package name skips the duplicate-install check entirely.
            continueLaunch();
        }
    }

    private void continueLaunch() {
        // get current version
        int this_version = 0;
        try {
            // If the lookup fails, this_version stays 0 and 0 is what gets stored below.
            this_version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        // last version which was launched
        final String pref_last_version_launched = resources.getString(R.string.pref_last_version_launched);
        // Defaults to 0 on a first run, when nothing has been saved yet.
        final int last_version_launched = sharedPrefs.getInt(pref_last_version_launched, 0);
        // save the version just launched
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        // Saved before any branch is chosen, so release notes appear once per new version code:
        // last 5 and current 6 shows the notes and stores 6, and on the next launch 6 > 6 is
        // false.
        editor.putInt(pref_last_version_launched, this_version);
        editor.commit();

        // Welcome takes priority over release notes even right after an upgrade; until
        // pref_finished_welcome is true, every launch goes to Welcome.
        if (!sharedPrefs.getBoolean(resources.getString(R.string.pref_finished_welcome), false)) {
            startActivity(new Intent(this, Welcome.class));
            finish();
        } else if (this_version > last_version_launched) {
            showDialog(DIALOG_RELEASE_NOTES);
        } else {
            final String pref_show_tips = resources.getString(R.string.pref_show_tips, true);
            // Tips default to on when the preference has never been written.
            if (sharedPrefs.getBoolean(pref_show_tips, true)) {
                showDialog(DIALOG_TIP);
            } else {
                launchChoose();
            }
        }
    }

    /**
     * Shared by both duplicate-install notices, so dismissing either one resumes the normal
     * sequence.
     */
    private final DialogInterface.OnDismissListener onDismissContinue = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            continueLaunch();
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        // With managed dialogs the activity calls this once per id and reuses the result on later
        // showDialog calls; an unrecognized id yields null.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_RELEASE_NOTES:
            dialog = makeReleaseNotesDialog();
            break;

        case DIALOG_TIP:
            dialog = makeTipDialog();
            break;

        case DIALOG_TRIAL_UNNECESSARY1:
            dialog = makeTrialUnnecessary1Dialog();
            break;

        case DIALOG_TRIAL_UNNECESSARY2:
            dialog = makeTrialUnnecessary2Dialog();
            break;
        }

        return dialog;
    }

    private void launchChoose() {
        // Choose is started and this activity finished, so Back from Choose does not return here.
        final Intent intent = new Intent(getApplicationContext(), Choose.class);
        startActivity(intent);
        finish();
    }

    private void cleanupPrefs() {
        final long time = System.currentTimeMillis();
        // getAll gives a map to iterate, and removals go through an editor committed after the
        // loop, so entries are not removed from the map while it is being walked.
        final Map<String, ?> prefs = sharedPrefs.getAll();
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        Pattern pattern = Pattern.compile("last_play_(.+)");
        for (Map.Entry<String,?> entry : prefs.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            // Only Long values are treated as last-play timestamps; other value types under a
            // matching key are left alone.
            if (value instanceof Long) {
                Matcher m = pattern.matcher(key);
                if (m.matches()) {
                    // Everything after the prefix is taken as a file path; for example the key
                    // "last_play_/sdcard/a.mp4" yields "/sdcard/a.mp4".
                    final String video_path = m.group(1);

                    Long last_play = (Long) value;
                    // Both conditions must hold: an old entry whose file still exists is kept, and
                    // so is a recent entry whose file is gone.
                    if (last_play < time - EXPIRE_PREFS_AFTER) {
                        // verify that the video path doesn't exist
                        File video_file = new File(video_path);
                        if (!video_file.exists()) {
                            Log.d(TAG, "Removing prefs for " + video_path);
                            // remove last_play_ and last_pos_ for video
                            editor.remove("last_play_" + video_path);
                            editor.remove("last_pos_" + video_path);
                        }
                    }
                }
            }
        }
        // One commit writes all removals together; when nothing matched, the stored preferences
        // are unchanged.
        editor.commit();
    }

    private void migratePrefs() {
    }

    private Dialog makeReleaseNotesDialog() {
        // The dialog is made non-cancelable, so only its OK button closes it, and its dismissal
        // always shows the help toast and opens Choose; upgrade launches therefore skip the tip
        // dialog.
        final Dialog dialog = DialogUtil.createReleaseNotesDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                Toast t = A1Toast.makeA1Toast(Launch.this, "Please don't forget to read the help doc!  Press Menu\u2192Help.", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                launchChoose();
            }
        });
        dialog.setCancelable(false);
        return dialog;
    }

    private Dialog makeTipDialog() {
        // However the tip dialog is dismissed, the flow continues to Choose.
        final TipDialog td = new TipDialog(this, R.xml.tips, R.layout.tip_dialog);
        td.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                launchChoose();
            }
        });
        return td;
    }

    private Dialog makeTrialUnnecessary1Dialog() {
        // OK has no click listener; an AlertDialog button dismisses the dialog by default, which
        // fires onDismissContinue.
        Dialog d = new AlertDialog.Builder(this)
            .setTitle("Uninstall the Trial Version")
            .setMessage("It looks like you still have the trial version " +
                "of Act 1 on your device.  Since you are now using the full version, " +
                "you don't need the trial any more and you should uninstall it to save space.")
            .setPositiveButton("OK", null)
            .setCancelable(false)
            .create();
        d.setOnDismissListener(onDismissContinue);
        return d;
    }

    private Dialog makeTrialUnnecessary2Dialog() {
        Dialog d = new AlertDialog.Builder(this)
            .setTitle("Uninstall the Trial Version")
            .setMessage("You just launched the trial version Act 1, " +
                "but it looks like you also have the full version on your device.  " +
                "This trial version is no longer necessary and you should uninstall it to save space.")
            .setPositiveButton("OK", null)
            .setCancelable(false)
            .create();
        d.setOnDismissListener(onDismissContinue);
        return d;
    }

}
