package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brinorio.android.R;

/**
 * A LinearLayout that adds the state_error drawable state while it shows a validation error, so
 * its background can style the error.
 */
public class ValidationLinearLayout extends LinearLayout implements Validatable {

	private static final int[] STATE_ERROR = { R.attr.state_error };

	private boolean error;

	public ValidationLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		if (error) {
			int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableStates, STATE_ERROR);
			return drawableStates;
		}
		return super.onCreateDrawableState(extraSpace);
	}

	@Override
	public void setError(boolean error) {
		this.error = error;
		refreshDrawableState();
	}
}
