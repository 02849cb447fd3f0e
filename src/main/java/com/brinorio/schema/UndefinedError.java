package com.brinorio.schema;

import com.brinorio.CodeError;

/**
 * A name in the app's definition (a type, field or binding) that does not resolve, or resolves to
 * something of the wrong kind.
 */
public class UndefinedError extends CodeError {
    public UndefinedError(String name) {
        super(name + " is not defined");
    }

    public UndefinedError(String name, String message) {
        super(name + " " + message);
    }
}
