package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ViewItem;

/**
 * A widget shown under its item's label; the label is hidden while the item has none.
 */
public abstract class LabeledWidget<T extends ViewItem> extends Widget<T> {
	private TextView label;

	public LabeledWidget(WidgetEnvironment environment, T item) {
		super(environment, item);
	}

	/**
	 * The item's label formatted in the scope, or defaultLabel when it has none.
	 */
	public static String getLabel(ViewItem item, Evaluable scope, String defaultLabel) {
		String label = item.getLabel(scope);
		return label == null ? defaultLabel : label;
	}

	/**
	 * Adds the label to the container; subclasses then make the view that goes under it.
	 */
	@Override
	public void constructView(ViewGroup container) {
		label = (TextView)inflateFormComponent(container, R.layout.form_label);
		container.addView(label);
	}

	@Override
	public void refresh(Evaluable scope) {
		// Widgets that show the label themselves make no label view.
		if (label != null) {
			String text = getLabel(item, scope, null);
			label.setText(text);
			label.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
	}
}
