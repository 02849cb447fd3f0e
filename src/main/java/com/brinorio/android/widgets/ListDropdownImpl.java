/*
 * Shows a list item's objects in a ValidationSpinner backed by an ObjectListAdapter. Both are
 * created in constructView, so every override below needs constructView to have run first. Each
 * selection event runs updateAndValidate.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.ValidationSpinner;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ListDataSet;
import com.brinorio.rhino.ui.ListItem;

/**
 * The objects of a list's query as a dropdown, after a "select one" entry; the chosen object is
 * written to the binding.
 */
public class ListDropdownImpl extends QueryWidget {
	private ObjectListAdapter adapter;
	private ValidationSpinner spinner;

	public ListDropdownImpl(WidgetEnvironment environment, ListItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		InputField view = (InputField)inflateFormComponent(container, R.layout.form_dropdown);
		spinner = (ValidationSpinner)view.getField();
		adapter = new ObjectListAdapter(activity.getLayoutInflater(), true);
		// The adapter holds a ListDataSet of the item's type until setObjects replaces it.
		adapter.setObjects(new ListDataSet(item.getType()));
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateAndValidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		addValidatable(spinner);
		setView(view);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		// Runs after super.refresh so that each refresh sets whether the spinner is enabled from
		// isWritable.
		spinner.setEnabled(isWritable());
	}

	@Override
	protected void setSelection(Item object) {
		spinner.setSelection(adapter.getIndex(object));
	}

	@Override
	protected Item getSelectedItem() {
		// When nothing is selected, the spinner reports AdapterView.INVALID_POSITION, which is -1.
		return adapter.getItem(spinner.getSelectedItemPosition());
	}

	@Override
	protected void setLoadingIndicator(boolean loading) {
		adapter.setLoadingIndicator(loading);
	}

	@Override
	protected void setObjects(DataSet objects) {
		adapter.setObjects(objects);
	}
}
