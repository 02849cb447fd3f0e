package com.brinorio.android.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.data.ValidationError;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.schema.Primitive;

import java.util.List;

/**
 * A text field for a text or number binding. Each change is written to the binding; text that
 * does not fit the binding's type or format, such as a malformed number, e-mail address, phone
 * number or ID number, or a number out of range, fails validation with its message.
 */
public class TextInputImpl extends InputWidget<TextInputItem> {
	private EditText field;
	/**
	 * The bound value as last shown or written: a refresh replaces the text only when the value
	 * changed since, so text the binding cannot take stays in the field for validation to report.
	 */
	private String shownValue;

	public TextInputImpl(WidgetEnvironment environment, TextInputItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		super.constructView(container);
		InputField view = (InputField)inflateFormComponent(container, R.layout.form_text_input);
		field = (EditText)view.getField();
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateAndValidate();
			}
		});
		setView(view);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		String value = getItem().getTextValue(scope);
		if (!value.equals(shownValue)) {
			shownValue = value;
			if (!getItem().isEquivalentValue(field.getText().toString(), value)) {
				field.setText(value);
			}
		}
		FormatString placeholder = getItem().getPlaceholder();
		field.setHint(placeholder == null ? null : placeholder.format(scope));
		field.setEnabled(isWritable());
	}

	@Override
	public boolean update(Evaluable scope) throws TypeConversionException {
		if (!super.update(scope)) {
			return false;
		}
		String text = field.getText().toString();
		if (getItem().isEquivalentValue(text, getItem().getTextValue(scope))) {
			return false;
		}
		try {
			getItem().setTextValue(scope, text);
		} catch (NumberFormatException e) {
			// Not a number: the binding keeps its value and validation reports the text.
			return false;
		}
		shownValue = getItem().getTextValue(scope);
		return true;
	}

	@Override
	public ValidationFailure validate() {
		ValidationFailure failure = super.validate();
		field.setError(failure == null ? null : failure.getError());
		return failure;
	}

	/**
	 * The text is checked against the format first, then the value against the binding's type.
	 */
	@Override
	protected ValidationFailure getFailure(Evaluable scope) {
		String text = field.getText().toString();
		ValidationError error = text.length() == 0 ? null : Primitive.validateString(text, getItem().getFormat());
		if (error == null) {
			ValidationFailure failure = super.getFailure(scope);
			if (failure != null) {
				return failure;
			}
			String binding = getItem().getBinding();
			List<ValidationError> errors = Evaluator.getVariable(scope.getType(), binding).validate(scope.evaluate(binding));
			error = errors.isEmpty() ? null : errors.get(0);
		}
		return error == null ? null : new ValidationFailure(getContext().getString(getMessage(error)), this);
	}

	private static int getMessage(ValidationError error) {
		switch (error.getType()) {
			case INVALID_EMAIL:
				return R.string.validation_email;
			case INVALID_PHONE_NUMBER:
				return R.string.validation_phone_number;
			case INVALID_PHONE_NUMBER_START:
				return R.string.validation_phone_number_start;
			case INVALID_PHONE_NUMBER_DIGITS:
				return R.string.validation_phone_number_digits;
			case INVALID_ID_DIGITS:
				return R.string.validation_id_digits;
			case INVALID_ID:
				return R.string.validation_id;
			default:
				return R.string.validation_number;
		}
	}
}
