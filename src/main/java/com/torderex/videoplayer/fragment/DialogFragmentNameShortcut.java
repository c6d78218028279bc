/*
 * Asks for the home screen name of a shortcut to the video or playlist being chosen in a Choose
 * activity. On Create it builds the launch intent and wraps it with the name and icon in the
 * shortcut result extras. It then sets that as the activity's OK result and finishes the activity,
 * so whoever started Choose receives the shortcut. Cancel only closes the dialog.
 */
package com.torderex.videoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torderex.videoplayer.R;
import com.torderex.videoplayer.activity.Choose;
import com.torderex.videoplayer.activity.Play;

public class DialogFragmentNameShortcut
extends DialogFragmentWithCallbacksBase {

    public static DialogFragmentNameShortcut newInstance() {
        final DialogFragmentNameShortcut frag = new DialogFragmentNameShortcut();
        frag.setCancelable(true);
        return frag;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Failing at attach time keeps the casts to Choose in onCreateDialog from failing later
        // with a ClassCastException.
        if (!(activity instanceof Choose)) {
            throw new IllegalArgumentException("Can only attach " +
                    DialogFragmentNameShortcut.class.getSimpleName() + 
                    " to a Choose activity");
        }
    }

    @Override @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Choose activity = (Choose) getActivity();

        // text explains what is being named; name_input holds the editable name that is read when
        // Create is pressed.
        final View view = activity.getLayoutInflater().inflate(R.layout.name_shortcut_dialog, null);
        final TextView text = (TextView) view.findViewById(R.id.text);
        final EditText name_input = (EditText) view.findViewById(R.id.name_input);

        final String type;
        if (activity.isSelectingPlaylist()) {
            type = "playlist";
        }
        else {
            type = "video";
        }
        text.setText("Enter the name of the " + type + " as it will be seen on the home screen:");

        // The default name is "My Playlist" for a playlist, otherwise the selected video's file
        // name, for example "clip.mp4".
        if (activity.isSelectingPlaylist()) {
            name_input.setText("My Playlist");
        }
        else {
            name_input.setText(activity.getSelectedVideo().file.getName());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setPositiveButton("Create",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Intent launch;
                // Playlist mode is read again at click time; a video shortcut opens the file URI
                // in Play with ACTION_VIEW.
                if (activity.isSelectingPlaylist()) {
                    launch = activity.makeLaunchPlaylistIntent(activity.getPlaylist());
                }
                else {
                    launch = new Intent(Intent.ACTION_VIEW,
                            Uri.fromFile(activity.getSelectedVideo().file),
                            activity, Play.class);
                }

                // EXTRA_SHORTCUT_INTENT, EXTRA_SHORTCUT_NAME and EXTRA_SHORTCUT_ICON_RESOURCE are
                // the standard fields a launcher reads from a shortcut-creation result.
                final Intent result = new Intent();
                result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
                result.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        name_input.getText().toString());
                final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                        activity, R.drawable.play_shortcut);
                result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                activity.setResult(Activity.RESULT_OK, result);

                // The dialog is dismissed first, then the activity finishes and delivers the
                // result set above.
                DialogFragmentNameShortcut.this.dismiss();
                activity.finish();
            }});
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
