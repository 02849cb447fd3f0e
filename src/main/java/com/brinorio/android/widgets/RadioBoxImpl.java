/*
 * Shows a single-choice item as a radio group with one button per valid option, and keeps the
 * checked button and the bound value in step. constructView builds the buttons and two maps
 * between option values and generated view ids. refresh checks the button for the bound value with
 * change events suppressed. update maps the checked id back to a value and writes it when it has
 * changed.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ButtonValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;

import java.util.HashMap;
import java.util.Map;

public class RadioBoxImpl extends InputWidget<SingleChoiceRadioItem> {
	/**
	 * Maps an option value to its button id for refresh, while valueMap maps the other way for
	 * update; lookups rely on the option values' equals and hashCode.
	 */
	private Map<Object, Integer> idMap = new HashMap<Object, Integer>();
	private Map<Integer, Object> valueMap = new HashMap<Integer, Object>();
	/**
	 * Set during refresh so the programmatic check() does not trigger updateAndValidate and write
	 * the value straight back.
	 */
	private boolean autoChange = false;

	public RadioBoxImpl(WidgetEnvironment environment, SingleChoiceRadioItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		InputField inputField = (InputField)inflateFormComponent(parent, R.layout.form_radio_group);

		RadioGroup group = (RadioGroup)inputField.getField();

		idMap.clear();
		// Buttons are added in the iteration order of the map that getValidOptions returns.
		for(Map.Entry<Object, String>  option : getItem().getValidOptions().entrySet()) {
			Object value = option.getKey();
			String label = option.getValue();

			RadioButton button = (RadioButton)inflateFormComponent(group, R.layout.form_radio_button);
			button.setText(label);
			// Each button gets an id of its own, so groups do not collide when their state is
			// restored; a generated id is never -1, which check() uses for no selection.
			int id = View.generateViewId();
			button.setId(id);
			idMap.put(value, id);
			valueMap.put(id, value);
			group.addView(button);
			addValidatable(new ButtonValidatable(button, R.drawable.btn_radio, R.drawable.btn_radio_red));
		}

		RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( !autoChange ) {
					updateAndValidate();
				}
			}
		};
		group.setOnCheckedChangeListener(checkListener);
		setView(inputField);
	}

	@Override
	public int getRequiredValidationMessage() {
		return R.string.validation_select_one;
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		boolean enabled = isWritable();

		autoChange = true;
		try {
			Object value = getItem().getValue(scope);

			RadioGroup group = getRadioGroup();
			Integer id = idMap.get(value);
			// A null bound value, or one that matches none of the options, clears the group.
			if (id == null) {
				group.check(View.NO_ID);
			} else {
				group.check(id);
			}
			// Every button follows the item's writability.
			for (int i = 0; i < group.getChildCount(); ++i) {
				group.getChildAt(i).setEnabled(enabled);
			}
		} finally {
			autoChange = false;
		}
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		return null != getItem().getValue(scope);
	}

	public RadioGroup getRadioGroup() {
		return (RadioGroup)getView().getField();
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		super.update(scope);
		// Read-only items never write back; they return false after the superclass update.
		if( !isWritable() ) {
			return false;
		}

		RadioGroup group = getRadioGroup();
		// With nothing checked the id is -1, valueMap holds no entry for it, and the value passed
		// on is null.
		int radioButtonID = group.getCheckedRadioButtonId();
		Object value = valueMap.get(radioButtonID);
		// onChange is notified only when updateIfChanged reports that the binding changed.
		if (updateIfChanged(scope, getItem().getBinding(), value)) {
			notifyChange(getItem().getOnChange(), value);
			return true;
		}
		return false;
	}
}
