package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets of a group's items, one under the other in the group's order. A view's content is
 * one group.
 */
public class WidgetGroup extends Widget<ItemGroup<ViewItem>> {
	private final List<Widget> children = new ArrayList<Widget>();

	public WidgetGroup(WidgetEnvironment environment, ItemGroup<ViewItem> item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		ViewGroup layout = (ViewGroup)inflateFormComponent(container, R.layout.form_group);
		for (ViewItem child : item.getItems()) {
			Widget widget = Widget.construct(environment, layout, child);
			layout.addView(widget.getView());
			children.add(widget);
		}
		setView(layout);
	}

	/**
	 * The widget of the item with this cid, or null.
	 */
	public Widget getChild(int cid) {
		for (Widget child : children) {
			if (child.getItem().getCid() == cid) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void refresh(Evaluable scope) {
		for (Widget child : children) {
			child.refresh(scope);
		}
	}

	@Override
	public void submitData(Evaluable scope) {
		for (Widget child : children) {
			child.submitData(scope);
		}
	}

	/**
	 * The failures of the input widgets, in order; each shows its error.
	 */
	public List<ValidationFailure> validate() {
		List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
		for (Widget child : children) {
			if (child instanceof InputWidget) {
				ValidationFailure failure = ((InputWidget)child).validate();
				if (failure != null) {
					failures.add(failure);
				}
			}
		}
		return failures;
	}

	@Override
	public void onPause() {
		for (Widget child : children) {
			child.onPause();
		}
	}

	@Override
	public void onResume() {
		for (Widget child : children) {
			child.onResume();
		}
	}

	@Override
	public void onStop() {
		for (Widget child : children) {
			child.onStop();
		}
	}
}
