package com.brinorio.android.widgets;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.Validatable;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget that edits the value its item binds to. update writes the widget's value into the
 * scope; validate checks it, and the widget shows its error while the view shows validation
 * errors.
 */
public abstract class InputWidget<T extends ViewItem> extends LabeledWidget<T> {
	private static final Logger log = Logger.get("InputWidget");

	private final List<Validatable> validatables = new ArrayList<Validatable>();

	public InputWidget(WidgetEnvironment environment, T item) {
		super(environment, item);
	}

	@Override
	public InputField getView() {
		return (InputField)view;
	}

	/**
	 * The message of a required item without a value.
	 */
	public int getRequiredValidationMessage() {
		return R.string.validation_required;
	}

	public boolean hasValue(Evaluable scope) {
		return scope.evaluate(item.getBinding()) != null;
	}

	/**
	 * True when the item is editable and the variable or attribute it binds to can be set.
	 */
	public boolean isWritable() {
		String binding = item.getBinding();
		if (!item.isEditable() || binding == null) {
			return false;
		}
		int dot = binding.lastIndexOf('.');
		Object owner = dot == -1 ? getScope() : getScope().evaluate(binding.substring(0, dot));
		return owner instanceof Evaluable && ((Evaluable)owner).isWritable(binding.substring(dot + 1));
	}

	/**
	 * Writes the widget's value into the scope; true when it was written. Subclasses write after
	 * calling this, which tells whether the widget may write at all.
	 */
	public boolean update(Evaluable scope) throws TypeConversionException {
		return isWritable();
	}

	/**
	 * Writes the widget's value, so the other widgets show it, and checks it while the view shows
	 * validation errors.
	 */
	public void updateAndValidate() {
		try {
			if (update(getScope())) {
				environment.nextTick();
			}
		} catch (TypeConversionException e) {
			log.error("Cannot set " + item.getBinding(), e);
		}
		if (environment.showValidationErrors()) {
			validate();
		}
	}

	/**
	 * The failure of the widget's value, or null; the widget shows whether there is one.
	 */
	public ValidationFailure validate() {
		ValidationFailure failure = getFailure(getScope());
		setError(failure != null);
		return failure;
	}

	/**
	 * A required item must have a value; subclasses add the checks of the value itself.
	 */
	protected ValidationFailure getFailure(Evaluable scope) {
		if (item.isRequired() && !hasValue(scope)) {
			return new ValidationFailure(getContext().getString(getRequiredValidationMessage()), this);
		}
		return null;
	}

	public void addValidatable(Validatable validatable) {
		validatables.add(validatable);
	}

	public void setError(boolean hasError) {
		for (Validatable validatable : validatables) {
			validatable.setError(hasError);
		}
	}

	/**
	 * Sets the binding to the value unless it holds an equal one; true when it was set.
	 */
	public boolean updateIfChanged(Evaluable scope, String binding, Object value) throws TypeConversionException {
		Object current = scope.evaluate(binding);
		if (current == null ? value == null : current.equals(value)) {
			return false;
		}
		scope.evaluate(binding, value);
		return true;
	}

	/**
	 * Queues the item's change function, if it has one, with the new value.
	 */
	public void notifyChange(String function, Object value) {
		if (function != null) {
			environment.queueAction(new FunctionCall(function, value));
		}
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		if (environment.showValidationErrors()) {
			validate();
		}
	}

	@Override
	public void submitData(Evaluable scope) {
		try {
			update(scope);
		} catch (TypeConversionException e) {
			log.error("Cannot set " + item.getBinding(), e);
		}
	}
}
