package com.brinorio.query;

/**
 * The right-hand side of an Operation. This one is a constant: a number, or text written in
 * single quotes with \ escaping \ and '. InterpolationValue takes its value from the arguments.
 */
public class Value {
    private Object value;

    public Value(Object value) {
        this.value = value;
    }

    /**
     * The number of arguments this value takes from the argument list.
     */
    public int getParameterCount() {
        return 0;
    }

    public Object getValue(Object[] arguments) {
        return value;
    }

    /**
     * A copy whose arguments start offset places further on.
     */
    public Value copyWithOffset(int offset) {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && value.equals(((Value) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value instanceof String
                ? "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'"
                : value.toString();
    }
}
