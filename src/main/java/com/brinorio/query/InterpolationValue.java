package com.brinorio.query;

/**
 * A "?" placeholder: the argument at its index.
 */
public class InterpolationValue extends Value {
    private int index;

    public InterpolationValue(int index) {
        super(null);
        this.index = index;
    }

    @Override
    public int getParameterCount() {
        return 1;
    }

    @Override
    public Object getValue(Object[] arguments) {
        return arguments[index];
    }

    @Override
    public Value copyWithOffset(int offset) {
        return new InterpolationValue(index + offset);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InterpolationValue && index == ((InterpolationValue) o).index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    /**
     * Placeholders are numbered by position, left to right, so all print alike.
     */
    @Override
    public String toString() {
        return "?";
    }
}
