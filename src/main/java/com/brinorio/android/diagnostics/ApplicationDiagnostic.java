/*
 * Checks whether the current application, as returned by Env.getCurrentApplication, loaded without
 * errors, and reports the outcome as one of two result codes in the 400 range. run builds the
 * DiagnosticsResult, and getErrorDescription later turns its code into a localized message, with
 * null meaning there is nothing to report.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.CodeError;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.rhino.Application;

import java.io.IOException;
import java.util.List;

public class ApplicationDiagnostic extends Diagnostic {

    private static final int SUCCESS = 400;
    private static final int ERROR_APPLICATION = 401;

    public ApplicationDiagnostic() {
        super("ApplicationDiagnostic");
    }

    @Override
    public String getErrorDescription(Context context, int errorCode,
            Object... args) {
        String errMsg;

        switch (errorCode) {
        case ERROR_APPLICATION:
            errMsg = context.getString(R.string.diagnostics_application_error);
            break;
        case SUCCESS:
            errMsg = null;
            break;
        default:
            errMsg = context.getString(R.string.diagnostics_unknown_error);
            break;
        }
        return errMsg;
    }

    @Override
    public DiagnosticsResult run() {
        DiagnosticsResult result;
        // Three different failures give ERROR_APPLICATION: no current application, a non-empty
        // list from getAllErrors, or an IOException during the lookup. Only an empty error list
        // gives SUCCESS.
        try {
            Application app = Env.getCurrentApplication(getContext());
            if (app == null) {
                result = new DiagnosticsResult(this, ERROR_APPLICATION);
            } else {
                List<CodeError> errors = app.getAllErrors();
                if (errors.size() > 0) {
                    result = new DiagnosticsResult(this, ERROR_APPLICATION);
                } else {
                    result = new DiagnosticsResult(this, SUCCESS);

                }
            }

        } catch (IOException e) {
            result = new DiagnosticsResult(this, ERROR_APPLICATION);
        }
        return result;
    }
}
