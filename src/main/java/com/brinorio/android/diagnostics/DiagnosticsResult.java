package com.brinorio.android.diagnostics;

import android.content.Context;

/**
 * The outcome of one diagnostic check: a code (a multiple of 100 means ok) and the format
 * arguments of its description.
 */
public class DiagnosticsResult {

    private final Diagnostic diagnostic;
    private final int code;
    private final Object[] args;

    public DiagnosticsResult(Diagnostic diagnostic, int code, Object... args) {
        this.diagnostic = diagnostic;
        this.code = code;
        this.args = args;
    }

    /** For a result caused by an exception, which is not one of the format arguments. */
    public DiagnosticsResult(Diagnostic diagnostic, int code, Throwable exception, Object... args) {
        this(diagnostic, code, args);
    }

    public int getCode() {
        return code;
    }

    public boolean isOk() {
        return code % 100 == 0;
    }

    /** The check's text for this code and arguments, or null when it has none. */
    public String getDescription(Context context) {
        return diagnostic.getErrorDescription(context, code, args);
    }
}
