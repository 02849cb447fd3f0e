/*
 * Swaps a view's background for an error drawable resource and back again, restoring the
 * background the view had when this wrapper was built.
 */
package com.brinorio.android.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Shows a validation error by giving the view another background.
 */
public class BackgroundValidatable implements Validatable {

	private final View view;
	private final Drawable background;
	private final int errorBackground;

	public BackgroundValidatable(View view, int errorBackground) {
		this.view = view;
		// Captured only once, here, so a background set on the view later is replaced by this one
		// when the error clears.
		this.background = view.getBackground();
		this.errorBackground = errorBackground;
	}

	@Override
	public void setError(boolean error) {
		if (error) {
			view.setBackgroundResource(errorBackground);
		} else {
			view.setBackground(background);
		}
	}
}
