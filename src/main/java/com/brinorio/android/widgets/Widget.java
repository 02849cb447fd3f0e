package com.brinorio.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ChecklistItem;
import com.brinorio.rhino.ui.DateItem;
import com.brinorio.rhino.ui.DateTimeItem;
import com.brinorio.rhino.ui.GpsItem;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.PictureItem;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.rhino.ui.ViewItem;

/**
 * Shows one item of a view. The screen refreshes it from the view's scope and passes on the
 * activity's lifecycle and the results of activities it started.
 */
public abstract class Widget<T extends ViewItem> {
	protected final WidgetEnvironment environment;
	protected final T item;
	protected final FragmentActivity activity;
	protected View view;

	public Widget(WidgetEnvironment environment, T item) {
		this.environment = environment;
		this.item = item;
		this.activity = environment.getActivity();
	}

	/**
	 * Builds the widget for an item, a group builds one for each of its items, with its view made
	 * for the container but not added to it.
	 */
	@SuppressWarnings("unchecked")
	public static Widget construct(WidgetEnvironment environment, ViewGroup container, ViewItem item) {
		Widget widget;
		if (item instanceof ItemGroup) {
			widget = new WidgetGroup(environment, (ItemGroup<ViewItem>) item);
		} else if (item instanceof TextInputItem) {
			widget = new TextInputImpl(environment, (TextInputItem) item);
		} else if (item instanceof DateItem) {
			widget = new DateImpl(environment, (DateItem) item);
		} else if (item instanceof DateTimeItem) {
			widget = new DateTimeImpl(environment, (DateTimeItem) item);
		} else if (item instanceof ChecklistItem) {
			widget = new ChecklistImpl(environment, (ChecklistItem) item);
		} else if (item instanceof ListItem) {
			ListItem list = (ListItem) item;
			if (list.getListType() == 2 || list.isClickableList()) {
				widget = new ListStaticImpl(environment, list);
			} else {
				widget = new ListDropdownImpl(environment, list);
			}
		} else if (item instanceof SingleChoiceRadioItem) {
			widget = new RadioBoxImpl(environment, (SingleChoiceRadioItem) item);
		} else if (item instanceof SingleChoiceDropdownItem) {
			widget = new DropdownImpl(environment, (SingleChoiceDropdownItem) item);
		} else if (item instanceof ButtonItem) {
			ButtonItem button = (ButtonItem) item;
			if (button.getIconRef() != null || button.getSubtext() != null) {
				widget = new MenuButtonImpl(environment, button);
			} else {
				widget = new ButtonImpl(environment, button);
			}
		} else if (item instanceof GpsItem) {
			widget = new MapboxGpsImpl(environment, (GpsItem) item);
		} else if (item instanceof PictureItem) {
			widget = new PictureImpl(environment, (PictureItem) item);
		} else if (item instanceof InfoItem) {
			widget = new InfoImpl(environment, (InfoItem) item);
		} else {
			throw new IllegalArgumentException("No widget for " + item);
		}
		widget.constructView(container);
		return widget;
	}

	public T getItem() {
		return item;
	}

	public View getView() {
		return view;
	}

	public Context getContext() {
		return activity;
	}

	public FragmentActivity getActivity() {
		return activity;
	}

	public Evaluable getScope() {
		return environment.getScope();
	}

	/**
	 * Makes the widget's view for the container and passes it to setView.
	 */
	public abstract void constructView(ViewGroup container);

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Inflates a form layout with the container's layout parameters, without adding it.
	 */
	protected View inflateFormComponent(ViewGroup container, int layout) {
		return activity.getLayoutInflater().inflate(layout, container, false);
	}

	/**
	 * Shows the item as it stands in the scope.
	 */
	public abstract void refresh(Evaluable scope);

	/**
	 * Writes what the widget holds into the scope, before the view is saved. Nothing by default.
	 */
	public void submitData(Evaluable scope) {
	}

	/**
	 * The result of an activity started for this widget, with the data it was started with.
	 * Nothing by default.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Bundle extraData) {
	}

	/** The activity pauses. Nothing by default. */
	public void onPause() {
	}

	/** The activity resumes. Nothing by default. */
	public void onResume() {
	}

	/** The activity stops. Nothing by default. */
	public void onStop() {
	}
}
