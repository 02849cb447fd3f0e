package com.brinorio.android.ui;

import android.support.v4.app.FragmentManager;

/**
 * A dialog fragment that can also be hidden and shown again without being dismissed.
 */
public interface DialogFragmentInterface {

	void hide();

	void show();

	void show(FragmentManager manager, String tag);

	void dismiss();

	FragmentManager getFragmentManager();
}
