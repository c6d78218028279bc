package com.torderex.videoplayer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The note shown when "hide soft navigation" is turned on. A platform dialog fragment, since
 * Act1PreferencesFragment shows it through the platform fragment manager.
 */
public class DialogFragmentHideSoftNav
extends DialogFragment {

    public static DialogFragmentHideSoftNav newInstance() {
        return new DialogFragmentHideSoftNav();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // OK has no listener and only dismisses. Because the dialog is built in onCreateDialog,
        // the fragment rebuilds it after recreation, so the note survives a rotation.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Hide Soft Navigation")
                .setMessage("During playback the on-screen navigation buttons are hidden. " +
                        "Touch the screen to bring them back; they hide again after a few seconds.")
                .setPositiveButton("OK", null)
                .create();
    }
}
