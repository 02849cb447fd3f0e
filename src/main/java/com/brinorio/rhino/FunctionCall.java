package com.brinorio.rhino;

import java.util.Arrays;

/**
 * A call of a view script's function by name, with Java arguments that are turned into script
 * values when ViewInstance.runAction runs it.
 */
public class FunctionCall {
    private String name;
    private Object[] arguments;

    public FunctionCall(String name, Object... arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return name + Arrays.toString(arguments);
    }
}
