/*
 * Shows the bound date on a button that opens a date picker set to that date, or to today. Picking
 * a day stores it in the date field and calls updateAndValidate. update writes it only when the
 * widget is writable and the date differs from the bound one. refresh reloads the field from the
 * scope.
 */
package com.brinorio.android.widgets;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.brinorio.Evaluable;
import com.brinorio.TimeFormat;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.BackgroundValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.rhino.ui.DateItem;

import java.util.Calendar;
import java.util.Date;

/**
 * A button showing the bound date; it opens a date picker, and the picked day is written to the
 * binding.
 */
public class DateImpl extends InputWidget<DateItem> {
	private Button button;
	/**
	 * The date on display, from refresh or the picker; a picked date is held here until update
	 * writes it.
	 */
	private Date date;

	public DateImpl(WidgetEnvironment environment, DateItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		InputField view = (InputField)inflateFormComponent(container, R.layout.form_date);
		button = (Button)view.getField();
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate();
			}
		});
		addValidatable(new BackgroundValidatable(button, R.drawable.button_red));
		setView(view);
	}

	private void pickDate() {
		final Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// Only the year, month and day change; the time of day stays that of the previous
				// date, or of now when there was none.
				calendar.set(year, month, day);
				date = calendar.getTime();
				updateAndValidate();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		date = getItem().getDate(scope);
		button.setText(date == null ? getContext().getString(R.string.select_date) : TimeFormat.getFullDate(date));
		button.setEnabled(isWritable());
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		// A null date is never written, so update cannot clear the binding.
		if (!super.update(scope) || date == null || date.equals(getItem().getDate(scope))) {
			return false;
		}
		getItem().setDate(scope, date);
		return true;
	}
}
