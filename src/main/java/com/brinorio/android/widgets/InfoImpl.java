/*
 * Displays the item's text, evaluated in the given scope on each refresh, in a read-only form text
 * view, after the superclass has done its own construction and refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.InfoItem;

/**
 * Read-only text under its label, formatted in the view's scope.
 */
public class InfoImpl extends LabeledWidget<InfoItem> {

	public InfoImpl(WidgetEnvironment environment, InfoItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		setView(inflateFormComponent(container, R.layout.form_info));
	}

	@Override
	public void refresh(Evaluable scope) {
		// The text is taken from the item again on every refresh and is not cached.
		super.refresh(scope);
		((TextView)view).setText(item.getText(scope));
	}
}
