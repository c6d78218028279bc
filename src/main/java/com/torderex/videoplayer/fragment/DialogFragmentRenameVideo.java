/*
 * Renames a video file inside its own folder. The path arrives as an argument, and the dialog
 * shows only the name without its extension. On OK it reattaches the original extension, renames
 * the file, and moves the bookmarks file given by Bookmarks.getBookmarksFile along with it. A
 * toast reports failure; success shows nothing.
 */
package com.torderex.videoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torderex.videoplayer.Bookmarks;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.activity.Choose;
import com.torderex.videoplayer.util.A1Toast;

import java.io.File;

public class DialogFragmentRenameVideo
extends DialogFragmentWithCallbacksBase
{

    public static DialogFragmentRenameVideo newInstance(String path) {
        final DialogFragmentRenameVideo frag = new DialogFragmentRenameVideo();
        final Bundle args = new Bundle();
        // The path is stored in the arguments so the target survives fragment recreation.
        args.putString("path", path);

        frag.setArguments(args);
        frag.setCancelable(true);
        return frag;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Only Choose can host this dialog; attaching elsewhere fails at once rather than at the
        // cast in onCreateDialog.
        if (!(activity instanceof Choose)) {
            throw new IllegalArgumentException("Can only attach " +
                    DialogFragmentRenameVideo.class.getSimpleName() + 
                    " to a Choose activity");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Choose activity = (Choose) getActivity();

        final Bundle args = getArguments();
        final String path = args.getString("path");
        final File file = new File(path);
        final String name = file.getName();

        // The name is split at the last dot: "clip.mp4" gives base "clip" and ext "mp4", "a.b.mkv"
        // gives "a.b" and "mkv", and a name with no dot keeps the whole name with an empty ext.
        final int ext_index = name.lastIndexOf('.');
        final String base;
        final String ext;
        if (ext_index == -1 || ext_index == name.length()) {
            base = name;
            ext = "";
        }
        else {
            base = name.substring(0, ext_index);
            ext = name.substring(ext_index + 1);
        }

        final View rename_video = activity.getLayoutInflater().inflate(R.layout.rename_video, null);
        final EditText edit_text = (EditText) rename_video.findViewById(R.id.name_input);
        edit_text.setText(base);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(rename_video);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final String new_name = edit_text.getText().toString();
                // Empty input renames nothing but still closes the dialog; otherwise typing
                // "holiday" for "clip.mp4" renames it to "holiday.mp4".
                if (new_name.length() > 0) {
                    renameVideo(file, ext.length() > 0 ? new_name + "." + ext : new_name);
                }
                DialogFragmentRenameVideo.this.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }

    private void renameVideo(File file, String new_name) {
        // The new file stays in the same folder; only the name changes, and never onto a file
        // that is already there.
        final File new_video_file = new File(file.getParentFile(), new_name);
        // The && short-circuits, so renameTo is only tried when the target name is free; a false
        // result from either part counts as failure.
        final boolean moved = !new_video_file.exists() && file.renameTo(new_video_file);

        if (moved) {
            // The bookmarks file is derived from the video file, so it is moved only after the
            // video itself moved, keeping the two names matched.
            final File bm_file = Bookmarks.getBookmarksFile(file);
            if (bm_file.exists()) {
                final File new_bm_file = Bookmarks.getBookmarksFile(new_video_file);
                bm_file.renameTo(new_bm_file);
            }
        }
        else {
            // The toast is shown through getActivity(), before the click handler dismisses the
            // dialog.
            final Toast t = A1Toast.makeA1Toast(getActivity(),
                    "Sorry, rename didn't work!", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }
}
