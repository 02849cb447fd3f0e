package com.brinorio;

import com.brinorio.xml.ParseTracer;

/**
 * An error in the application's own definition (schema, views, scripts). It records the source
 * position that ParseTracer holds when it is made, so the message says where the error is.
 */
public class CodeError extends Exception {
    private final String position = ParseTracer.getSourcePosition();

    public CodeError(String message) {
        super(message);
    }

    public CodeError(Throwable cause) {
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }

    public CodeError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessage() {
        return position == null ? super.getMessage() : position + ": " + super.getMessage();
    }
}
