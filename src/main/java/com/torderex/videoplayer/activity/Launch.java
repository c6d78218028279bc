/*
 * Runs at each app start. It first prunes stale per-video preferences, then checks whether the
 * full and trial packages are both installed; if so, it shows a one-button alert urging removal of
 * the trial instead of going on. Otherwise continueLaunch records the running version code and
 * picks the next screen: the welcome flow when it was never finished, release notes after an
 * upgrade, the tips dialog, or straight to Choose. The release-notes path resumes in
 * onDialogFragmentDismiss, which launches Choose once the dialog closes. The two instance fields
 * are set at the top of onCreate, before any other method reads them.
 */
package com.torderex.videoplayer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.torderex.videoplayer.R;
import com.torderex.videoplayer.fragment.DialogFragmentReleaseNotes;
import com.torderex.videoplayer.fragment.DialogFragmentTips;
import com.torderex.videoplayer.fragment.DialogFragmentWithCallbacksBase;
import com.torderex.videoplayer.fragment.SimpleAlertDialogFragment;
import com.torderex.videoplayer.util.A1Toast;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the dialog callbacks, but only onDialogFragmentDismiss acts; cancel is ignored.
 */
public class Launch extends AppCompatActivity implements DialogFragmentWithCallbacksBase.DialogFragmentCallbacks {
    private static final String TAG = "vp." + Launch.class.getSimpleName ();
    private static final boolean LOG_LIFECYCLE = false;

    /**
     * Two weeks in milliseconds: 2*7*24*60*60*1000 = 1,209,600,000, computed in int arithmetic,
     * which still fits below Integer.MAX_VALUE before widening to long.
     */
    private static final long   EXPIRE_PREFS_AFTER = 2 * 7 * 24 * 60 * 60 * 1000;
    //                                                2   W   D   H   M   S  ms

    private static final String FRAG_TAG_RELEASE_NOTES = "release-notes";
    private static final String FRAG_TAG_UNNECESSARY_TRIAL_1 = "unnecessary-trial-1";
    private static final String FRAG_TAG_UNNECESSARY_TRIAL_2 = "unnecessary-trial-2";

    private Resources              resources;
    private SharedPreferences      sharedPrefs;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        resources = getResources ();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this);

        // Pruning runs on every start, before any branch, so it happens even when a trial-removal
        // dialog stops the normal flow.
        cleanupPrefs ();
        migratePrefs ();

        // Allow the user to decide what they want to do with the legacy trial app, if anything
        String  package_name = getPackageName ();
        PackageManager  pm = getPackageManager ();
        if ("com.torderex.videoplayerfull".equals (package_name)) {
            try {
                // getPackageInfo throws NameNotFoundException when the named package is not
                // installed, so reaching the next line means both packages are present.
                pm.getPackageInfo ("com.torderex.videoplayertrial", 0);
                // We did not get an exception, the trial version is still installed

                // Tell the user they should uninstall the trial
                final SimpleAlertDialogFragment.AlertDialogConfig   config =
                    new SimpleAlertDialogFragment.AlertDialogConfig ();
                config.title = "Uninstall the Trial Version";
                config.message = "It looks like you still have the trial version of Act 1 " +
                    "on your device.  Since you are now using the full version, you don't need " +
                    "the trial any more and you should uninstall it to save space.";
                config.positiveButtonLabel = "OK";
                final SimpleAlertDialogFragment frag =
                    SimpleAlertDialogFragment.newInstance (config);
                // The launch stops here; continueLaunch is not called on this path.
                frag.show (getSupportFragmentManager (), FRAG_TAG_UNNECESSARY_TRIAL_1);
            }
            catch (PackageManager.NameNotFoundException ee) {
                // Paid version is installed, trial is no longer there, so continue as usual
                continueLaunch ();
            }
        }
        else if ("com.torderex.videoplayertrial".equals (package_name)) {
            try {
                // Same check in reverse: the trial is running and the full package is found too.
                pm.getPackageInfo ("com.torderex.videoplayerfull", 0);
                // We did not get an exception, the full version is ALSO still installed

                // Tell the user they should uninstall the trial
                final SimpleAlertDialogFragment.AlertDialogConfig   config =
                    new SimpleAlertDialogFragment.AlertDialogConfig ();
                config.title = "Uninstall the Trial Version";
                config.message = "You just launched the trial version Act 1, but it looks " +
                    "like you also have the full version on your device.  This trial version " +
                    "is no longer necessary and you should uninstall it to save space.";
                config.positiveButtonLabel = "OK";
                final SimpleAlertDialogFragment frag =
                    SimpleAlertDialogFragment.newInstance (config);
                frag.show (getSupportFragmentManager (), FRAG_TAG_UNNECESSARY_TRIAL_2);
            }
            catch (PackageManager.NameNotFoundException ee) {
                // Paid version is not installed, proceed with trial version
                continueLaunch ();
            }
        }
        else {
            // Unknown package name; just continue
            continueLaunch ();
        }
    }

    private void continueLaunch () {
        int this_version = 0;
        try {
            // Any failure leaves this_version at 0, and that 0 is then stored as the last launched
            // version.
            this_version = getPackageManager ().getPackageInfo (getPackageName (), 0).versionCode;
        }
        catch (Exception e) { }
        final String    pref_last_version_launched =
                resources.getString (R.string.pref_last_version_launched);
        final int last_version_launched =
            sharedPrefs.getInt (pref_last_version_launched, 0);
        final SharedPreferences.Editor  editor = sharedPrefs.edit ();
        // The current version is saved before branching, even on the welcome path, so after a
        // fresh install finishes the welcome screens the next start sees equal versions and skips
        // the release notes. Example: stored 12, running 13 shows release notes once; the next
        // start finds 13 and 13 and goes to tips or Choose.
        editor.putInt (pref_last_version_launched, this_version);
        editor.commit ();

        // Checked before the version comparison, so a first start never shows release notes,
        // whatever the stored version.
        if (!sharedPrefs.getBoolean (resources.getString (R.string.pref_finished_welcome), false)) {
            // This is the first launch, so show the welcome screen
            startActivity (new Intent (this, Welcome.class));
            finish ();
        }
        else if (this_version > last_version_launched) {
            // New version of the program, so show the release notes
            final DialogFragmentReleaseNotes   frag = DialogFragmentReleaseNotes.newInstance ();
            frag.setCancelable (false);
            // Not cancelable, so back or an outside tap cannot close it.
            frag.show (getSupportFragmentManager (), FRAG_TAG_RELEASE_NOTES);
            // Shows a help reminder and goes to Choose once the dialog is dismissed
        }
        else {
            // Launch either the tips or Choose activity
            final String    pref_show_tips =
                resources.getString (R.string.pref_show_tips);
            // Tips default to on when the preference was never written.
            if (sharedPrefs.getBoolean (pref_show_tips, true)) {
                final DialogFragmentTips    frag =
                    DialogFragmentTips.newInstance (R.xml.tips, R.layout.tip_dialog);
                frag.setCancelable (false);
                frag.show (getSupportFragmentManager (), "tips");
            }
            else {
                launchChoose ();
            }
        }
    }

    /**
     * Uses the application context for the intent and finishes this activity so Launch is not left
     * in the back stack.
     */
    private void launchChoose () {
        Intent    intent = new Intent (getApplicationContext (), Choose.class);
        startActivity (intent);
        finish ();
    }

    private void cleanupPrefs () {
        // Remove preference entries for videos that haven't played in a long time,
        // where the video file no longer exists.

        final long                              time = System.currentTimeMillis ();
        // Removals go through the editor rather than the iterated map and take effect only at the
        // single commit below.
        final Map <String, ?>                   prefs = sharedPrefs.getAll ();
        final SharedPreferences.Editor  editor = sharedPrefs.edit ();
        // The group captures the whole path after the prefix, and matches() needs the full key to
        // fit, so last_pos_ keys never qualify.
        final Pattern                           pattern = Pattern.compile ("last_play_(.+)");

        for (Map.Entry <String, ?> entry : prefs.entrySet ()) {
            final String    key = entry.getKey ();
            final Object    value = entry.getValue ();
            // Only Long values are timestamps here; same-named entries of other types are ignored.
            if (value instanceof Long) {
                final Matcher m = pattern.matcher (key);
                if (m.matches ()) {
                    final String    video_path = m.group (1);
                    final long              last_play = (Long) value;
                    // Both conditions must hold: a video last played 15 days ago whose file was
                    // deleted loses both keys, while one played 10 days ago, or one whose file
                    // still exists, is kept.
                    if (last_play < time - EXPIRE_PREFS_AFTER) {
                        final File  video_file = new File (video_path);
                        if (!video_file.exists ()) {
                            Log.d (TAG, "Removing prefs for " + video_path);
                            // The matching last_pos_ entry is removed too, even if it was never
                            // written.
                            editor.remove ("last_play_" + video_path);
                            editor.remove ("last_pos_" + video_path);
                        }
                    }
                }
            }
        }

        editor.commit ();
    }

    private void migratePrefs () {
        // Nothing to do here
    }

    @Override
    public void onDialogFragmentDismiss (DialogFragment frag_arg) {
        // Any dismissed dialog ends in Choose; only the release-notes tag adds the help reminder
        // toast first.
        final String    tag = frag_arg.getTag ();
        if (FRAG_TAG_RELEASE_NOTES.equals (tag)) {
            // Tell the user about the help screen to read
            final Toast t = A1Toast.makeA1Toast (this, "Please don't " +
                    "forget to read the help doc!  Press Menu\u2192Help.",
                    Toast.LENGTH_LONG);
            t.setGravity (Gravity.CENTER, 0, 0);
            t.show ();
        }
        launchChoose ();
    }

    @Override
    public void onDialogFragmentCancel (DialogFragment frag_arg) {}
}
