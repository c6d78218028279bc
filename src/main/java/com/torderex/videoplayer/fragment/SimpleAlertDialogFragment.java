/*
 * Builds an alert dialog whose title, message, up to three buttons and item list come from a
 * config object that newInstance copies into the fragment's arguments bundle. onCreateDialog reads
 * them back from the arguments, so the dialog can be rebuilt whenever the fragment is recreated.
 * Each button click reports its button constant to the hosting activity when it implements
 * AlertDialogFragmentCallbacks, then dismisses the dialog. Item clicks go to the inherited
 * onClickListener. A passthru bundle is carried along untouched for the caller to read back.
 */
package com.torderex.videoplayer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

public class SimpleAlertDialogFragment extends AlertDialogFragmentWithCallbacksBase {
	/**
	 * Null config fields are stored as null. In onCreateDialog a null label leaves that button
	 * out, and a null array leaves out the item list.
	 */
	public static SimpleAlertDialogFragment newInstance(AlertDialogConfig config) {
		SimpleAlertDialogFragment frag = new SimpleAlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("title", config.title);
		args.putString("message", config.message);
		args.putString("positiveButtonLabel", config.positiveButtonLabel);
		args.putString("neutralButtonLabel", config.neutralButtonLabel);
		args.putString("negativeButtonLabel", config.negativeButtonLabel);
		args.putStringArray("items", config.items);
		args.putBundle("passthru", config.passthru);

		frag.setArguments(args);
		return frag;
	}

	@NonNull @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		Bundle args = getArguments();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(args.getString("title"));
		builder.setMessage(args.getString("message"));

		String positive_button_label =
		    args.getString("positiveButtonLabel");
		// Each of the three buttons is added only when its label was given, so a config with no
		// labels yields a dialog without buttons.
		if (positive_button_label != null) {
			builder.setPositiveButton(positive_button_label,
			    new DialogInterface.OnClickListener() {
			    	@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity is looked up at click time, not taken from onCreateDialog. A
					// host that does not implement the callbacks interface gets no notice, but the
					// dialog still closes.
					Activity activity = getActivity();
					if (activity instanceof AlertDialogFragmentCallbacks) {
						((AlertDialogFragmentCallbacks) activity).onAlertDialogFragmentButtonClick(
						    SimpleAlertDialogFragment.this,
						    AlertDialog.BUTTON_POSITIVE);
					}

					dismiss();
				}
			});
		}

		String neutral_button_label =
		    args.getString("neutralButtonLabel");
		if (neutral_button_label != null) {
			builder.setNeutralButton(neutral_button_label,
			    new DialogInterface.OnClickListener() {
			    	@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity instanceof AlertDialogFragmentCallbacks) {
						((AlertDialogFragmentCallbacks) activity).onAlertDialogFragmentButtonClick(
						    SimpleAlertDialogFragment.this,
						    AlertDialog.BUTTON_NEUTRAL);
					}

					dismiss();
				}
			});
		}

		String negative_button_label =
		    args.getString("negativeButtonLabel");
		if (negative_button_label != null) {
			builder.setNegativeButton(negative_button_label,
			    new DialogInterface.OnClickListener() {
			    	@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity instanceof AlertDialogFragmentCallbacks) {
						((AlertDialogFragmentCallbacks) activity).onAlertDialogFragmentButtonClick(
						    SimpleAlertDialogFragment.this,
						    AlertDialog.BUTTON_NEGATIVE);
					}

					dismiss();
				}
			});
		}

		String[] items = args.getStringArray("items");
		if (items != null) {
			// Item clicks neither notify the activity nor dismiss here; they are handed to the
			// base class's onClickListener, with the item index as which.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SimpleAlertDialogFragment.this.onClickListener.onClick(
					   dialog, which);
				}
			});
		}

		return builder.create();
	}

	/**
	 * A plain holder filled by the caller before newInstance; its values are copied into the
	 * bundle, so later changes to it do not reach the dialog.
	 */
	public static class AlertDialogConfig {
		public String title;
		public String message;
		public String positiveButtonLabel;
		public String neutralButtonLabel;
		public String negativeButtonLabel;
		public String[] items;
		public Bundle passthru;
	}

	/**
	 * Returns null when no passthru was set. It needs the arguments that newInstance attaches.
	 */
	public Bundle getPassthru() {
		return getArguments().getBundle("passthru");
	}
}
