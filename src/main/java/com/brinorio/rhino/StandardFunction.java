package com.brinorio.rhino;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A script-callable function written in Java: subclasses override call. It has a name when given
 * one, and a parent scope and Function prototype when built with a scope.
 */
public class StandardFunction extends BaseFunction {
    private String name = "";

    public StandardFunction() {
    }

    public StandardFunction(String name) {
        this.name = name;
    }

    public StandardFunction(Scriptable scope) {
        setParentScope(scope);
        setPrototype(ScriptableObject.getFunctionPrototype(scope));
    }

    @Override
    public String getFunctionName() {
        return name;
    }
}
