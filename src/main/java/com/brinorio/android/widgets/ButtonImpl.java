package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.ViewActivity;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ButtonItem;

/**
 * A button that follows its item's link or runs its press function, once the view validates
 * unless the item does not validate.
 */
public class ButtonImpl extends Widget<ButtonItem> {

	public ButtonImpl(WidgetEnvironment environment, ButtonItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
		setView(inflateFormComponent(container, R.layout.form_button));
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				press();
			}
		});
	}

	private void press() {
		ViewActivity viewActivity = (ViewActivity)activity;
		if (item.getLink() != null) {
			viewActivity.performLink(item.getLink(), item.isValidating());
		} else if (item.getOnPress() != null) {
			viewActivity.performButtonAction(item.getOnPress().getFunctionCall(getScope()), item.isValidating());
		}
	}

	@Override
	public void refresh(Evaluable scope) {
		// A menu button shows its label in its menu option instead.
		if (view instanceof TextView) {
			((TextView)view).setText(item.getLabel(scope));
		}
	}
}
