/*
 * Single-choice dialog listing R.array.runtime_zoom_entries with one entry preselected; each tap
 * is passed on through the inherited onClickListener, which hands the index to the activity.
 */
package com.torderex.videoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torderex.videoplayer.R;

public class DialogFragmentChooseZoom
extends DialogFragmentWithCallbacksBase
{
    public static DialogFragmentChooseZoom newInstance(int checked) {
        final DialogFragmentChooseZoom frag = new DialogFragmentChooseZoom();
        final Bundle args = new Bundle();
        // The index is kept in the arguments so the preselected entry survives the fragment being
        // recreated.
        args.putInt("checked", checked);

        frag.setArguments(args);
        frag.setCancelable(true);
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final int selected = getArguments().getInt("checked");

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose Zoom Type");
        builder.setSingleChoiceItems(
                R.array.runtime_zoom_entries, selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // which is the tapped index into runtime_zoom_entries; the dialog is not
                        // dismissed here.
                        DialogFragmentChooseZoom.this.onClickListener.onClick(dialog, which);
                    }});
        return builder.create();
    }
}
