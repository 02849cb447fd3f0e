package com.brinorio.android;

import android.support.v4.app.FragmentActivity;

import com.brinorio.android.ui.InfoDialogFragment;

/**
 * Shows a message dialog from a background thread and waits until the user closes it.
 */
public class DialogCall {

    private final FragmentActivity activity;
    private final String title;
    private final String message;

    public DialogCall(FragmentActivity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    /** Must not be called on the main thread, which shows the dialog. */
    public void showAndWait() {
        InfoDialogFragment.create(title, message).showAndWait(activity);
    }
}
