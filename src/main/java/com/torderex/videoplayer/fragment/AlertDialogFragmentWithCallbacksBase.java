package com.torderex.videoplayer.fragment;

import android.support.v4.app.DialogFragment;

// Base for a dialog fragment whose callbacks also receive
// alert dialog button clicks.

public abstract class AlertDialogFragmentWithCallbacksBase
extends DialogFragmentWithCallbacksBase
{
    /**
     * Activities that implement this also receive alert dialog button clicks with the button's
     * which value.
     */
    public interface AlertDialogFragmentCallbacks 
    extends DialogFragmentCallbacks {
        void onAlertDialogFragmentButtonClick(DialogFragment fragment, int which);
    }
}
