package com.brinorio.rhino;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Scriptable;

/**
 * A read-only, array-like script object over Java values: "length" and index reads. It is not a
 * JS Array, so it has none of the Array methods.
 */
public class JavascriptArray implements Scriptable {
    private final Object[] values;
    private Scriptable prototype;
    private Scriptable parent;

    public JavascriptArray(Object[] values) {
        this.values = values;
    }

    @Override
    public String getClassName() {
        return "JavascriptArray";
    }

    @Override
    public Object get(String name, Scriptable start) {
        return name.equals("length") ? values.length : NOT_FOUND;
    }

    @Override
    public Object get(int index, Scriptable start) {
        return index >= 0 && index < values.length ? values[index] : NOT_FOUND;
    }

    @Override
    public boolean has(String name, Scriptable start) {
        return name.equals("length");
    }

    @Override
    public boolean has(int index, Scriptable start) {
        return index >= 0 && index < values.length;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // Can't change
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        // Can't change
    }

    @Override
    public void delete(String name) {
        // Can't change
    }

    @Override
    public void delete(int index) {
        // Can't change
    }

    @Override
    public Scriptable getPrototype() {
        return prototype;
    }

    @Override
    public void setPrototype(Scriptable prototype) {
        this.prototype = prototype;
    }

    @Override
    public Scriptable getParentScope() {
        return parent;
    }

    @Override
    public void setParentScope(Scriptable parent) {
        this.parent = parent;
    }

    @Override
    public Object[] getIds() {
        Object[] ids = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            ids[i] = i;
        }
        return ids;
    }

    /**
     * The values joined by commas, as a JS array prints.
     */
    @Override
    public Object getDefaultValue(Class<?> hint) {
        return StringUtils.join(values, ",");
    }

    @Override
    public boolean hasInstance(Scriptable instance) {
        return false;
    }
}
