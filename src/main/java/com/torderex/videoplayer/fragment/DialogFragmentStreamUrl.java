/*
 * Prompts for a URL and, on Stream, closes itself and starts Play with that URL as the intent
 * data. It extends DialogFragment directly, so the activity gets no dismiss or cancel callbacks
 * from it.
 */
package com.torderex.videoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.torderex.videoplayer.R;
import com.torderex.videoplayer.activity.Play;

// Displays a dialog for entering a URL to stream

public class DialogFragmentStreamUrl
extends DialogFragment {

    public static DialogFragmentStreamUrl newInstance() {
        final DialogFragmentStreamUrl frag = new DialogFragmentStreamUrl();
        frag.setCancelable(true);
        return frag;
    }

    @Override @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.stream_dialog, null));
        builder.setTitle("Stream URL");
        builder.setPositiveButton("Stream",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The input is looked up on the dialog at click time because the inflated view is
                // not kept in a field.
                final EditText url_input = (EditText) ((AlertDialog) dialog).findViewById(R.id.url_input);
                final String url = url_input.getText().toString();
                DialogFragmentStreamUrl.this.dismiss();
                DialogFragmentStreamUrl.this.startActivity(makeStreamVideoIntent(url));
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }

    /**
     * This is an explicit intent to Play, so no other app is offered to handle the URL.
     */
    private Intent makeStreamVideoIntent(final String url) {
        final Intent intent = new Intent(getActivity(), Play.class);
        // Uri.parse does not validate, so whatever text was entered becomes the data URI as is.
        intent.setData(Uri.parse(url));
        intent.putExtra("com.torderex.videoplayer.InternalLaunch", true);
        return intent;
    }
}
