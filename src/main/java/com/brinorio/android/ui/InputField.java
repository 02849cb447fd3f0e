package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The root of a form component's layout. Its first child is the field itself.
 */
public class InputField extends LinearLayout {

	public InputField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getField() {
		return getChildAt(0);
	}
}
