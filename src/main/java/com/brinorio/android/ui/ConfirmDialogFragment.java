/*
 * Shows a cancelable two-button alert built from strings packed into the fragment arguments, and
 * records which button closed it. create stores the title, message and both labels and marks the
 * instance retained. Each button click dismisses the dialog. Dismissal runs the base class's
 * listener call and unlock, which releases a thread waiting in showAndWait; that thread can then
 * read isPositive.
 */
package com.brinorio.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.brinorio.android.R;

public class ConfirmDialogFragment extends BaseDialogFragment {

	private static final String MESSAGE_BUNDLE = "com.brinorio.android.ui.ConfirmDialogFragment.MESSAGE";
	private static final String TITLE_BUNDLE = "com.brinorio.android.ui.ConfirmDialogFragment.TITLE";
	private static final String POSITIVE_BUTTON_LABEL_BUNDLE = "com.brinorio.android.ui.ConfirmDialogFragment.POSITIVE_LABEL";
	private static final String NEGATIVE_BUTTON_LABEL_BUNDLE = "com.brinorio.android.ui.ConfirmDialogFragment.NEGATIVE_LABEL";

	private boolean positive = false;

	public ConfirmDialogFragment() {
		super("com.brinorio.android.ui.ConfirmDialogFragment.CONFIRM_DIALOG");
	}

	public static ConfirmDialogFragment create(String title, String message, String positiveButton, String negativeButton) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_BUNDLE, title);
		args.putString(MESSAGE_BUNDLE, message);
		args.putString(POSITIVE_BUTTON_LABEL_BUNDLE, positiveButton);
		args.putString(NEGATIVE_BUTTON_LABEL_BUNDLE, negativeButton);
		frag.setArguments(args);
		// Because the instance is retained, the positive field is kept when the activity is
		// recreated, and the base onDestroyView stops the retained dialog from being dismissed
		// along with its view.
		frag.setRetainInstance(true);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString(TITLE_BUNDLE);
		String message = getArguments().getString(MESSAGE_BUNDLE);
		String positiveLabel = getArguments().getString(POSITIVE_BUTTON_LABEL_BUNDLE);
		String negativeLabel = getArguments().getString(NEGATIVE_BUTTON_LABEL_BUNDLE);

		// A null label, including one passed as null to create, falls back to the OK and Cancel
		// string resources.
		if (positiveLabel == null) {
			positiveLabel = getString(R.string.ok);
		}
		if (negativeLabel == null) {
			negativeLabel = getString(R.string.cancel);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		// Cancelling with back or an outside touch clicks neither button, so positive stays false
		// unless the positive button set it.
		builder.setCancelable(true);
		builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				positive = true;
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				positive = false;
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * 
	 * @return If true then positive button pressed (e.g. "OK"), otherwise negative (e.g. "Cancel")
	 */
	public boolean isPositive() {
		return positive;
	}

}
