/*
 * Shows a modal progress dialog whose message is fixed at creation. The message travels in the
 * fragment arguments, so it is still there when the fragment is recreated. The user cannot dismiss
 * the dialog; it ends only when code dismisses or removes the fragment.
 */
package com.brinorio.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brinorio.log.Logger;

public class ProgressDialogFragment extends DialogFragment implements DialogFragmentInterface {

	public static final Logger log = Logger.get("ProgressDialogFragment");

	private static final String MESSAGE_BUNDLE_KEY = "com.brinorio.android.ui.ProgressDialogFragment.MESSAGE";

	private ProgressDialog dialog;

	public static ProgressDialogFragment create(String message) {
		ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE_BUNDLE_KEY, message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Making the fragment non-cancelable blocks back presses and outside taps. The dialog
		// itself is set the same way below.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString(MESSAGE_BUNDLE_KEY);

		dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setMessage(message);

		return dialog;
	}

	// Hiding and showing are not supported for this dialog; both do nothing.
	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}
}
