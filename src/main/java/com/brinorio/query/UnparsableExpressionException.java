package com.brinorio.query;

/**
 * A query expression that Parser cannot read.
 */
public class UnparsableExpressionException extends Exception {
    public UnparsableExpressionException(String message) {
        super(message);
    }
}
