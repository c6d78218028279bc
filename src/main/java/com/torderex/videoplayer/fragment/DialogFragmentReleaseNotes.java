/*
 * Shows the bundled asset version.xhtml in a WebView inside an alert dialog titled with the
 * installed version name, with an OK button that dismisses it.
 */
package com.torderex.videoplayer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.torderex.videoplayer.R;

// Release notes dialog

public class DialogFragmentReleaseNotes
extends DialogFragmentWithCallbacksBase {
    /**
     * Nothing is passed in; the dialog content comes from the asset and the package manager.
     */
    public static DialogFragmentReleaseNotes newInstance() {
        return new DialogFragmentReleaseNotes();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        final View root = activity.getLayoutInflater().inflate(R.layout.release_notes_dialog, null);
        final WebView wv = (WebView) root.findViewById(R.id.webview);
        wv.loadUrl("file:///android_asset/version.xhtml");
        // Colour 0 is fully transparent ARGB, so the dialog background shows through the page.
        wv.setBackgroundColor(0);

        String title = "New in this version";
        try {
            final String version_name = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
            title = "New in version " + version_name;
        }
        catch (Exception e) {
            // title is initialized above
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(root);
        builder.setTitle(title);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Dismissing through the fragment also runs the base class onDismiss, which
                // notifies the activity if it implements DialogFragmentCallbacks.
                DialogFragmentReleaseNotes.this.dismiss();
            }
        });

        return builder.create();
    }
}
