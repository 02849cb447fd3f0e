package com.brinorio.rhino;

import com.brinorio.Evaluable;

/**
 * The name of a view script function, as an item's handler attribute gives it (on-press).
 */
public class FunctionExpression {
    private String name;

    public FunctionExpression(String name) {
        this.name = name;
    }

    /**
     * A call of the function with the given arguments, as they are; the scope is not consulted.
     */
    public FunctionCall getFunctionCall(Evaluable scope, Object... arguments) {
        return new FunctionCall(name, arguments);
    }

    @Override
    public String toString() {
        return name;
    }
}
