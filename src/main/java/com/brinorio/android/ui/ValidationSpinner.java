/*
 * A spinner that exposes an error flag as the custom state_error drawable state, so a state-list
 * background can style an invalid selection.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.brinorio.android.R;

public class ValidationSpinner extends AppCompatSpinner implements Validatable {

	private static final int[] STATE_ERROR = { R.attr.state_error };

	private boolean error;

	public ValidationSpinner(Context context) {
		super(context);
	}

	public ValidationSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ValidationSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] drawableStates;
		if (error) {
			// One extra slot is reserved so mergeDrawableStates has room to append state_error.
			drawableStates = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableStates, STATE_ERROR);
		} else {
			drawableStates = super.onCreateDrawableState(extraSpace);
		}
		return drawableStates;
	}

	public boolean hasError() {
		return error;
	}

	@Override
	public void setError(boolean error) {
		this.error = error;
		// Rebuilding the drawable state makes state-list drawables redraw at once for the new
		// flag.
		refreshDrawableState();
	}
}
