/*
 * Shows a non-cancelable progress indicator dialog, optionally dimmed, that callers can hide and
 * show again without removing the fragment. The hidden flag is saved with the instance state and
 * applied again in onStart, because DialogFragment shows its dialog when it starts.
 */
package com.brinorio.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brinorio.log.Logger;

public class ProgressIndicatorFragment extends DialogFragment implements DialogFragmentInterface {

	public static final Logger log = Logger.get("ProgressDialogFragment");

	private static final String DIALOG_HIDDEN_BUNDLE_KEY = "com.brinorio.android.ui.ProgressDialogFragment.DIALOG_HIDDEN";
	private static final String DIM_KEY = "com.brinorio.android.ui.ProgressDialogFragment.DIM";

	private ProgressIndicatorDialog dialog;
	private boolean dialogHidden;

	public static ProgressIndicatorFragment create(boolean dim) {
		ProgressIndicatorFragment frag = new ProgressIndicatorFragment();
		Bundle args = new Bundle();
		args.putBoolean(DIM_KEY, dim);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean dim = getArguments().getBoolean(DIM_KEY);
		
		dialog = new ProgressIndicatorDialog(getActivity());
		dialog.setDim(dim);
		
		// Restores the hidden flag after recreation, and onStart then hides the new dialog.
		if (savedInstanceState != null) {
			dialogHidden = savedInstanceState.getBoolean(DIALOG_HIDDEN_BUNDLE_KEY, false);
		}

		return dialog;
	}

	@Override
	public void hide() {
		// Before onCreateDialog there is no dialog, so only the flag is set, and onStart applies
		// it later.
		if (dialog != null) {
			dialog.hide();
		}
		dialogHidden = true;
	}

	@Override
	public void show() {
		if (dialog != null) {
			dialog.show();
		}
		dialogHidden = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// super.onStart has just shown the dialog, so a hidden one has to be hidden again on every
		// start.
		if (dialogHidden) {
			hide();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(DIALOG_HIDDEN_BUNDLE_KEY, dialogHidden);
	}

}
