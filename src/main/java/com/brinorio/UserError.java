package com.brinorio;

/**
 * An error that the user can mend, such as a wrong device clock. Its message is shown as is.
 */
public class UserError extends Exception {
    public UserError(String message) {
        super(message);
    }
}
