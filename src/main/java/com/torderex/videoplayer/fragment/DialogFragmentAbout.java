/*
 * Builds a cancelable About dialog from R.layout.about. It appends the installed version name, and
 * " Trial" when Constants.isTr(activity) is true, to the text already in the version view.
 */
package com.torderex.videoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.torderex.videoplayer.Constants;
import com.torderex.videoplayer.R;

public class DialogFragmentAbout
extends DialogFragment {

    public static DialogFragmentAbout newInstance() {
        final DialogFragmentAbout frag = new DialogFragmentAbout();
        frag.setCancelable(true);
        return frag;
    }

    @Override @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final View about = activity.getLayoutInflater().inflate(R.layout.about, null);
        final TextView version = (TextView) about.findViewById(R.id.version);

        try {
            final String version_name = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
            final StringBuilder sb = new StringBuilder();
            // The view's existing layout text is kept as a prefix, so the version name follows it
            // directly.
            sb.append(version.getText());
            sb.append(version_name);
            if (Constants.isTr(activity)) {
                sb.append(" Trial");
            }
            version.setText(sb);
        }
        catch (Exception e) {
            // If the package info lookup fails, the whole version line is hidden rather than
            // showing the bare prefix.
            version.setVisibility(View.GONE);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(about);
        return builder.create();
    }
}
