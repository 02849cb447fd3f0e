package com.brinorio.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.brinorio.android.R;

/**
 * A message dialog with a title and one OK button.
 */
public class InfoDialogFragment extends BaseDialogFragment {

	private static final String MESSAGE_BUNDLE = "com.brinorio.android.ui.InfoDialogFragment.MESSAGE";
	private static final String TITLE_BUNDLE = "com.brinorio.android.ui.InfoDialogFragment.TITLE";

	public InfoDialogFragment() {
		super("com.brinorio.android.ui.InfoDialogFragment.INFO_DIALOG");
	}

	public static InfoDialogFragment create(String title, String message) {
		InfoDialogFragment frag = new InfoDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_BUNDLE, title);
		args.putString(MESSAGE_BUNDLE, message);
		frag.setArguments(args);
		// Retained like ConfirmDialogFragment, so a thread in block() is released only when the
		// user closes the dialog, not when the activity is recreated.
		frag.setRetainInstance(true);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString(TITLE_BUNDLE));
		builder.setMessage(getArguments().getString(MESSAGE_BUNDLE));
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
