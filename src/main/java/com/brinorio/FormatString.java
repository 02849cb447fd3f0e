package com.brinorio;

import com.brinorio.data.StringFormatter;

/**
 * Text with "{path}" or "{path:format}" placeholders that are filled from a scope, in the syntax
 * of StringFormatter.
 */
public class FormatString {
    private final String format;

    private FormatString(String format) {
        this.format = format;
    }

    /** Null gives null, so an absent text stays absent. */
    public static FormatString construct(String format) {
        return format == null ? null : new FormatString(format);
    }

    public String format(Evaluable scope) {
        return StringFormatter.format(scope, format);
    }

    @Override
    public String toString() {
        return format;
    }
}
