/*
 * Callback receiving a DialogFragment when it has been dismissed.
 */
package com.brinorio.android;

import android.app.DialogFragment;

public interface DialogListener {
    void dialogDismissed(DialogFragment dialog);
}
