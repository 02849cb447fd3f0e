package com.brinorio;

/**
 * A value could not be converted to, or does not fit, the type it is given to.
 */
public class TypeConversionException extends Exception {
    public TypeConversionException(String message) {
        super(message);
    }

    public TypeConversionException(String key, String message) {
        super(key + ": " + message);
    }

    public TypeConversionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
