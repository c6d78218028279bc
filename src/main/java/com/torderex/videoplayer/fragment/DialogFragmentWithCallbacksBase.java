/*
 * Activities hosting these dialogs opt in to events by implementing DialogFragmentCallbacks or
 * DialogFragmentOnClickListener. At each event the fragment checks the current activity with
 * instanceof and does nothing if the interface is missing. Subclasses attach onClickListener to
 * their dialog's items or buttons.
 */
package com.torderex.videoplayer.fragment;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

// Base for a DialogFragment that forwards dismiss, cancel and click
// events to its activity

public abstract class DialogFragmentWithCallbacksBase extends DialogFragment
{
    public interface DialogFragmentCallbacks {
        void onDialogFragmentDismiss(DialogFragment fragment);
        void onDialogFragmentCancel(DialogFragment fragment);
    }

    public interface DialogFragmentOnClickListener {
        void onDialogFragmentClick(DialogFragment fragment, int which);
    }

    protected final DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The activity is fetched at click time, not cached, so a recreated activity still
            // receives the event; a null activity fails instanceof and nothing is sent.
            final FragmentActivity activity = DialogFragmentWithCallbacksBase.this.getActivity();
            if (activity instanceof DialogFragmentOnClickListener) {
                final DialogFragmentOnClickListener listener = 
                        (DialogFragmentOnClickListener) activity;
                listener.onDialogFragmentClick(DialogFragmentWithCallbacksBase.this, which);
            }
        }};

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // super runs first, then the activity is told.
        super.onDismiss(dialog);

        final FragmentActivity activity = getActivity();
        if (activity instanceof DialogFragmentCallbacks) {
            ((DialogFragmentCallbacks) activity).onDialogFragmentDismiss(this);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // A cancelled Dialog is dismissed as well, so the activity can receive
        // onDialogFragmentCancel followed by onDialogFragmentDismiss.
        super.onCancel(dialog);

        final FragmentActivity activity = getActivity();
        if (activity instanceof DialogFragmentCallbacks) {
            ((DialogFragmentCallbacks) activity).onDialogFragmentCancel(this);
        }
    }
}
