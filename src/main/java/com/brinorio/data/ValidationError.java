package com.brinorio.data;

/**
 * A value that has the right type but not an acceptable form, such as a malformed phone number.
 */
public class ValidationError {
    public enum ValidationType {
        INVALID_PHONE_NUMBER,
        INVALID_PHONE_NUMBER_START,
        INVALID_PHONE_NUMBER_DIGITS,
        INVALID_EMAIL,
        INVALID_NUMBER,
        INVALID_ID_DIGITS,
        INVALID_ID
    }

    private final ValidationType type;

    public ValidationError(ValidationType type) {
        this.type = type;
    }

    public ValidationType getType() {
        return type;
    }
}
