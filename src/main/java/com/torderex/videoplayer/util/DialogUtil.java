/*
 * Builds three AlertDialogs for a calling Activity: release notes shown in a WebView from a
 * bundled asset page, an about box showing the installed version name, and a non-cancelable expiry
 * notice. Each static method returns a created but unshown dialog, so the caller decides when to
 * show it and what happens on dismissal. The first two read the version name from the package
 * manager and fall back quietly if that lookup fails.
 */
package com.torderex.videoplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torderex.videoplayer.Constants;
import com.torderex.videoplayertrial.R;

public class DialogUtil {
    public static AlertDialog createReleaseNotesDialog(final Activity activity) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        try {
            // If the package lookup throws, the exception is swallowed and the dialog simply has
            // no title.
            final String version_name = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
            dialog.setTitle("New in version " + version_name);
        } catch (Exception e) {
        }

        final View root = activity.getLayoutInflater().inflate(R.layout.release_notes_dialog, null);

        final WebView wv = (WebView) root.findViewById(R.id.webview);
        // Files packaged under the app's assets are reachable through the android_asset file path,
        // so no network access is involved.
        wv.loadUrl("file:///android_asset/version.xhtml");
        // 0xff000000 is opaque black in ARGB form.
        wv.setBackgroundColor(0xff000000);

        dialog.setView(root);

        // The button only dismisses the dialog; any follow-up work belongs in a dismiss listener
        // set by the caller, as Launch does.
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        return dialog.create();
    }

    public static AlertDialog createAboutDialog(final Activity activity, final boolean is_trial) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View about = activity.getLayoutInflater().inflate(R.layout.about, null);

        final TextView version = (TextView) about.findViewById(R.id.version);
        try {
            // get the app version name
            final String version_name = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
            // The version name is appended to the text the layout already holds in this view,
            // followed by " Trial" when is_trial is true.
            version.setText(version.getText() + version_name + (is_trial? " Trial" : ""));
        } catch (final Exception exc) {
            // If the version cannot be read, the whole line is hidden rather than left showing
            // only the layout's label.
            version.setVisibility(View.GONE);
        }

        builder.setView(about);
        builder.setCancelable(true);

        return builder.create();
    }

    public static AlertDialog createExpirationDialog(final Activity activity) {
        // The dialog is not cancelable, so the back key cannot dismiss it; Upgrade is its only
        // button, and it starts the intent from Constants and then finishes the activity.
        return new AlertDialog.Builder(activity)
            .setTitle("Application Expired")
            .setMessage("Oops!  This application is expired.  " +
                    "Please upgrade to the latest version available " +
                    "on the Android Market or SlideME.  " +
                    "Updates are always free on either market.  " +
                    "If you have already paid but are having problems with this, " +
                    "please email the developer with details at support@vendor.example.")
            .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(Constants.getPaidAppMarketIntent());
                    activity.finish();
                }
            })
            .setCancelable(false)
            .create();
    }

}
