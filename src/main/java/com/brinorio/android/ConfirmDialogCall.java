package com.brinorio.android;

import android.support.v4.app.FragmentActivity;

import com.brinorio.android.ui.ConfirmDialogFragment;

/**
 * Asks a yes or no question from a background thread and waits for the answer. Null button
 * labels give OK and Cancel.
 */
public class ConfirmDialogCall {

    private final FragmentActivity activity;
    private final String title;
    private final String message;
    private final String okButton;
    private final String cancelButton;

    public ConfirmDialogCall(FragmentActivity activity, String title, String message, String okButton,
            String cancelButton) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
    }

    /**
     * Must not be called on the main thread, which shows the dialog. True when the user pressed
     * the OK button; false for cancel, back or a touch outside.
     */
    public boolean showAndWait() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.create(title, message, okButton, cancelButton);
        dialog.showAndWait(activity);
        return dialog.isPositive();
    }
}
