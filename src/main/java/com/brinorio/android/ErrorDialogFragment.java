/*
 * Shows an error alert built from a string resource plus a short description of an exception, with
 * an OK button, and reports its dismissal to an optional listener. create stores the resource id
 * and the exception text in the fragment arguments, so onCreateDialog can rebuild the same dialog
 * after re-creation. showDialog records the listener and adds the fragment under a fixed tag.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.brinorio.log.Logger;

public class ErrorDialogFragment extends DialogFragment {

    private static final Logger log = Logger.get("ErrorDialogFragment");

    /**
     * Argument keys, and the tag under which the fragment is added.
     */
    private static final String RESOURCE = "com.brinorio.android.ErrorDialog.RESOURCE";
    private static final String EXCEPTION = "com.brinorio.android.ErrorDialog.EXCEPTION";
    private static final String ERROR_DIALOG = "com.brinorio.android.ErrorDialog.ERROR_DIALOG";

    /**
     * Not kept in the arguments, so after re-creation it is null and dismissal is reported to no
     * one.
     */
    private DialogListener listener;

    /**
     * Create a new instance of this dialog for the given message resource and exception.
     */
    public static ErrorDialogFragment create(int message, Throwable exception) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(RESOURCE, message);
        args.putString(EXCEPTION, getNicerException(exception));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int message = getArguments().getInt(RESOURCE);
        String exception = getArguments().getString(EXCEPTION);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error);
        if (exception == null) {
            builder.setMessage(getString(message));
        } else {
            // The exception text goes below the message, after a blank line.
            builder.setMessage(getString(message) + "\n\n" + exception);
        }
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            // Hands this fragment to the listener, so a caller can tell which dialog closed.
            listener.dialogDismissed(this);
        }
    }

    public void showDialog(Activity activity, DialogListener listener) {
        this.listener = listener;
        try {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(this, ERROR_DIALOG);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state; other IllegalStateException cases are logged instead of thrown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            log.error("Failed to show error dialog", e);
        }
    }

    /**
     * Example: an IOException with message "timeout" gives "timeout", while one with no message
     * gives "IOException".
     */
    public static String getNicerException(Throwable t) {
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
