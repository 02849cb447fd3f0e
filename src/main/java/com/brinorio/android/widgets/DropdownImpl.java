package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.ValidationSpinner;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single choice as a dropdown of the valid options, after a "select one" entry for no value.
 * A choice is written to the binding and passed to the item's change function.
 */
public class DropdownImpl extends InputWidget<SingleChoiceDropdownItem> {
	/**
	 * The value of each entry; the first, null, is "select one".
	 */
	private final List<Object> values = new ArrayList<Object>();
	private ValidationSpinner spinner;

	public DropdownImpl(WidgetEnvironment environment, SingleChoiceDropdownItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		InputField view = (InputField)inflateFormComponent(container, R.layout.form_dropdown);
		spinner = (ValidationSpinner)view.getField();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.form_spinner_item);
		adapter.add(getContext().getString(R.string.select_one));
		values.add(null);
		for (Map.Entry<Object, String> option : getItem().getValidOptions().entrySet()) {
			adapter.add(option.getValue());
			values.add(option.getKey());
		}
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The entry refresh() selects is the bound one, so it writes nothing.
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
		spinner.setSelection(Math.max(0, values.indexOf(getItem().getValue(scope))));
		spinner.setEnabled(isWritable());
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		if (!super.update(scope)) {
			return false;
		}
		Object value = values.get(spinner.getSelectedItemPosition());
		if (updateIfChanged(scope, getItem().getBinding(), value)) {
			notifyChange(getItem().getOnChange(), value);
			return true;
		}
		return false;
	}
}
