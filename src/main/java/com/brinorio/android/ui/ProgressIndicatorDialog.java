/*
 * A dialog that shows only a spinner: the constructor strips the title and the window background,
 * and setDim turns the shade behind it on or off.
 */
package com.brinorio.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A spinning progress indicator with no frame, title or text, optionally dimming the screen
 * behind it.
 */
public class ProgressIndicatorDialog extends Dialog {

	public ProgressIndicatorDialog(Context context) {
		super(context);
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		// A transparent window background removes the dialog frame, leaving the bare spinner.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setDim(boolean dim) {
		if (dim) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}
}
