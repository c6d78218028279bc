/*
 * Wraps a TipDialog in a DialogFragment, passing it the two resource ids stored in the arguments
 * at creation.
 */
package com.torderex.videoplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.torderex.videoplayer.TipDialog;

public class DialogFragmentTips
extends DialogFragmentWithCallbacksBase {

    public static DialogFragmentTips newInstance(final int xml_res, final int layout_res) {
        final Bundle args = new Bundle();
        // The ids are kept as arguments rather than fields so the TipDialog can be rebuilt with
        // the same resources after the fragment is recreated.
        args.putInt("xml_res", xml_res);
        args.putInt("layout_res", layout_res);
        final DialogFragmentTips frag = new DialogFragmentTips();
        frag.setArguments(args);
        return frag;
    }

    @Override @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new TipDialog(getActivity(),
                args.getInt("xml_res"),
                args.getInt("layout_res"));
    }
}
