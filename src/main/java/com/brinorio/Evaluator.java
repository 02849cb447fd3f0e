package com.brinorio;

import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

/**
 * Follows dotted paths ("a.b.c") through Evaluables and their types.
 */
public class Evaluator {
    /**
     * The variable a path names, starting at the root type; null if any part does not resolve.
     */
    public static Variable getVariable(Type root, String path) {
        Variable variable = null;
        Type type = root;
        for (String part : path.split("\\.", -1)) {
            if (type == null) {
                return null;
            }
            variable = type.getAttribute(part);
            if (variable == null) {
                return null;
            }
            type = variable.getType();
        }
        return variable;
    }

    /**
     * The value at the path, or null where a part of it has no value or there is no path (an
     * item without a binding).
     */
    public static Object evaluate(Evaluable scope, String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        Evaluable owner = dot == -1 ? scope : owner(scope, path.substring(0, dot));
        return owner == null ? null : owner.get(path.substring(dot + 1));
    }

    public static void evaluate(Evaluable scope, String path, Object value) throws TypeConversionException {
        int dot = path.lastIndexOf('.');
        Evaluable owner = dot == -1 ? scope : owner(scope, path.substring(0, dot));
        if (owner == null) {
            throw new TypeConversionException(path, "nothing to set it on");
        }
        owner.set(path.substring(dot + 1), value);
    }

    private static Evaluable owner(Evaluable scope, String path) {
        Object value = evaluate(scope, path);
        return value instanceof Evaluable ? (Evaluable) value : null;
    }
}
