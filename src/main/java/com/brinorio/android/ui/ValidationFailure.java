package com.brinorio.android.ui;

import com.brinorio.android.widgets.Widget;

/**
 * A widget whose value fails validation, with the message to show.
 */
public class ValidationFailure {

	private final String error;
	private final Widget widget;

	public ValidationFailure(String error, Widget widget) {
		this.error = error;
		this.widget = widget;
	}

	public String getError() {
		return error;
	}

	public Widget getWidget() {
		return widget;
	}
}
