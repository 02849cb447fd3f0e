package com.brinorio.android.ui;

import android.widget.CompoundButton;

/**
 * Shows a validation error by giving a check box or radio button another button drawable.
 */
public class ButtonValidatable implements Validatable {

	private final CompoundButton button;
	private final int normalDrawable;
	private final int errorDrawable;

	public ButtonValidatable(CompoundButton button, int normalDrawable, int errorDrawable) {
		this.button = button;
		this.normalDrawable = normalDrawable;
		this.errorDrawable = errorDrawable;
	}

	@Override
	public void setError(boolean error) {
		button.setButtonDrawable(error ? errorDrawable : normalDrawable);
	}
}
