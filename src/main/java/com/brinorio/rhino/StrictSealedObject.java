/*
 * Makes a Rhino scriptable object accept script assignments only to properties it already exposes
 * as writable, and refuse every delete. Both put overloads ask isWritable, which reads the
 * object's own property descriptor, before handing the write to ScriptableObject.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class StrictSealedObject extends ScriptableObject {

    protected StrictSealedObject(Scriptable scope) {
        // The second argument is the prototype, so no prototype chain is set up for this object.
        super(scope, null);
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        // An absent property, a read-only one and an accessor without a setter all fail here, and
        // all three raise the same message.
        if (!isWritable(index)) {
            throw new EvaluatorException("The field/attribute '" + index + "' that you are trying to access on an object, does not exist. Please check for typos in your code, or define the field/attribute if it does not yet exist.");
        }
        super.put(index, start, value);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // Same check as the index overload, except the descriptor is looked up by the String name
        // rather than a boxed Integer.
        if (!isWritable(name)) {
            throw new EvaluatorException("The field/attribute '" + name + "' that you are trying to access on an object, does not exist. Please check for typos in your code, or define the field/attribute if it does not yet exist.");
        }
        super.put(name, start, value);
    }
    @Override
    public void delete(String name) {
        // Deletion is refused for every name, whether or not the property exists.
        throw new EvaluatorException("Cannot deleted property " + name + " from sealed object");
    }

    @Override
    public void delete(int index) {
        throw new EvaluatorException("Cannot deleted property from sealed object");
    }

    // A property is writable if it is a writable data property or an accessor with a setter.
    private boolean isWritable(Object name) {
        // Context.enter is paired with Context.exit in the finally block, so the context is left
        // even when the descriptor lookup throws.
        Context cx = Context.enter();
        try {
            ScriptableObject desc = getOwnPropertyDescriptor(cx, name);
            if (desc == null)
                return false;
            // A data descriptor carries a Boolean writable value; an accessor descriptor has none,
            // so control falls through to the setter test.
            Object writable = desc.get("writable", desc);
            if (writable instanceof Boolean) {
                return (Boolean)writable;
            }

            Object setter = desc.get("set", desc);
            // An accessor with only a getter has no Function under set, so the write is rejected.
            return (setter instanceof Function);
        } finally {
            Context.exit();
        }
    }

}
