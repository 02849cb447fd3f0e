/*
 * Shows the bound date and time on a button. A click opens a date picker and, once a day is set, a
 * 24-hour time picker, both starting from the current value or from now. Setting the time stores
 * the moment in the date field and calls updateAndValidate. update writes it when the widget is
 * writable and it differs from the bound value.
 */
package com.brinorio.android.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brinorio.Evaluable;
import com.brinorio.TimeFormat;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.BackgroundValidatable;
import com.brinorio.android.ui.InputField;
import com.brinorio.rhino.ui.DateTimeItem;

import java.util.Calendar;
import java.util.Date;

/**
 * A button showing the bound date and time; it opens a date picker and then a time picker, and
 * the picked moment is written to the binding.
 */
public class DateTimeImpl extends InputWidget<DateTimeItem> {
	private Button button;
	private Date date;

	public DateTimeImpl(WidgetEnvironment environment, DateTimeItem item) {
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
				pickDateTime();
			}
		});
		addValidatable(new BackgroundValidatable(button, R.drawable.button_red));
		setView(view);
	}

	private void pickDateTime() {
		// Shared by both listeners: the date picker sets the day and the time picker then
		// completes the moment, so a cancelled time picker leaves date unchanged.
		final Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		final TimePickerDialog.OnTimeSetListener timeSet = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are zeroed so the moment matches what the picker shows,
				// and picking the same minute again compares equal in update.
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				date = calendar.getTime();
				updateAndValidate();
			}
		};
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				calendar.set(year, month, day);
				// The final true asks for a 24-hour clock.
				new TimePickerDialog(activity, timeSet, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		date = getItem().getDate(scope);
		button.setText(date == null ? getContext().getString(R.string.select_date_time) : TimeFormat.getFullDateTime(date));
		button.setEnabled(isWritable());
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		// A null date is never written, so this widget cannot clear the binding.
		if (!super.update(scope) || date == null || date.equals(getItem().getDate(scope))) {
			return false;
		}
		getItem().setDate(scope, date);
		return true;
	}
}
