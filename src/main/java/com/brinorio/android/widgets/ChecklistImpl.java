/*
 * Builds one check box for each valid option and keeps each box's option value. refresh checks the
 * boxes whose values are in the bound set, with a flag raised so the listener does not write back.
 * A user's click runs updateAndValidate instead. That calls update, which collects the checked
 * values into a sorted set and writes it, or null when none is checked, if it differs from the
 * bound value.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.BackgroundValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.rhino.ui.ChecklistItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A check box for each valid option; the checked options are written to the binding as a set,
 * or null when none is checked.
 */
public class ChecklistImpl extends InputWidget<ChecklistItem> {
	/**
	 * Maps each box to its option value, in the order of the options, so refresh and update visit
	 * the boxes in display order.
	 */
	private final Map<CheckBox, Object> values = new LinkedHashMap<CheckBox, Object>();
	private boolean autoChange = false;

	public ChecklistImpl(WidgetEnvironment environment, ChecklistItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		InputField view = (InputField)inflateFormComponent(container, R.layout.form_checklist);
		ViewGroup list = (ViewGroup)view.getField();
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// refresh() checks the bound options without writing them back.
				if (!autoChange) {
					updateAndValidate();
				}
			}
		};
		for (Map.Entry<Object, String> option : getItem().getValidOptions().entrySet()) {
			CheckBox box = (CheckBox)inflateFormComponent(list, R.layout.form_checkbox);
			box.setText(option.getValue());
			box.setOnCheckedChangeListener(checkListener);
			values.put(box, option.getKey());
			list.addView(box);
		}
		addValidatable(new BackgroundValidatable(list, R.drawable.button_red));
		setView(view);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		Set<?> checked = getItem().getValue(scope);
		boolean enabled = isWritable();
		// Raised during the loop so the check listener ignores these changes made by code; the
		// finally clears it even if a call throws.
		autoChange = true;
		try {
			for (Map.Entry<CheckBox, Object> box : values.entrySet()) {
				// getValue must not return null here, since contains is called on its result.
				box.getKey().setChecked(checked.contains(box.getValue()));
				box.getKey().setEnabled(enabled);
			}
		} finally {
			autoChange = false;
		}
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		if (!super.update(scope)) {
			return false;
		}
		// A TreeSet sorts its values, so the option values must be comparable with each other.
		Set<Object> checked = new TreeSet<Object>();
		for (Map.Entry<CheckBox, Object> box : values.entrySet()) {
			if (box.getKey().isChecked()) {
				checked.add(box.getValue());
			}
		}
		// An empty selection is written as null, so a required checklist with nothing checked
		// fails hasValue.
		return updateIfChanged(scope, getItem().getBinding(), checked.isEmpty() ? null : checked);
	}
}
