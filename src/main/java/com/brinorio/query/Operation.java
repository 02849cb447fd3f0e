/*
 * Compares one attribute of an item against a value, which is either fixed or read from the
 * caller's arguments, using an operator held as a string. evaluate reads the item's value under
 * the attribute's name, or its id name for relationships, picks a typed comparison for number,
 * date and day pairs, and falls back to equals or string matching otherwise. The operator is only
 * checked at evaluation time, where an unknown one throws. getAttributes and getParameterCount
 * both depend on whether the value takes an argument.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.data.Day;
import com.brinorio.schema.Variable;

import java.math.BigDecimal;
import java.util.Date;

public class Operation extends Expression {

    private Variable attribute;

    private String operator;

    private Value value;

    public Operation(Variable attribute, String operator, Value value) {
        if (attribute == null) {
            throw new IllegalArgumentException("attribute is required");
        }
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Comparing through BigDecimal lets different Number types meet; for example an Integer 1 and
     * a Double 1.0 compare as equal since compareTo ignores scale.
     */
    private int compare(Number attr1, Number attr2) {
        return new BigDecimal(attr1.toString()).compareTo(new BigDecimal(attr2.toString()));
    }

    private int compare(Date attr1, Date attr2) {
        return attr1.compareTo(attr2);
    }

    private int compare(Day attr1, Day attr2) {
        return attr1.compareTo(attr2);
    }

    /**
     * The Date is converted to a Day with Day.fromLocalDate before comparing.
     */
    private int compare(Date attr1, Day attr2) {
        return Day.fromLocalDate(attr1).compareTo(attr2);
    }

    /**
     * Reporting no attribute for placeholder-free operations keeps getAttributes aligned
     * one-to-one with the arguments that BoundExpression validates.
     */
    public Variable[] getAttributes() {
        // if no parameters, this operation is always valid on all items
        return value.getParameterCount() == 0
                ? new Variable[0]
                : new Variable[] { attribute };
    }

    public Object getOpValue(Object[] arguments) {
        return value.getValue(arguments);
    }

    @Override
    public boolean evaluate(Evaluable item, Object... arguments) {

        String key = attribute.isRelationship()
                ? attribute.getIdName()
                : attribute.getName();
        Object itemValue = item.evaluate(key);
        Object opValue = value.getValue(arguments);

        // Long.MIN_VALUE marks that no typed comparison applied, since the int compare results can
        // never reach it; equality then falls back to equals and the ordering operators give
        // false.
        long compare = Long.MIN_VALUE;
        if (itemValue instanceof Number && opValue instanceof Number) {
            compare = compare((Number) itemValue, (Number) opValue);
        } else if (itemValue instanceof Date && opValue instanceof Date) {
            compare = compare((Date) itemValue, (Date) opValue);
        } else if (itemValue instanceof Day && opValue instanceof Day) {
            compare = compare((Day) itemValue, (Day) opValue);
        } else if (itemValue instanceof Date && opValue instanceof Day) {
            compare = compare((Date) itemValue, (Day) opValue);
        }

        boolean result;
        if (operator.equals("=")) {
            // Without a typed comparison, a null item value is equal only to a null operand, so =
            // ? bound to null matches items whose value is null.
            result = compare == Long.MIN_VALUE
                    ? itemValue == null ? opValue == null : itemValue.equals(opValue)
                    : compare == 0;
        } else if (operator.equals("!=")) {
            result = compare == Long.MIN_VALUE
                    ? itemValue == null ? opValue != null : !itemValue.equals(opValue)
                    : compare != 0;
        } else if (operator.equals(">") || operator.equals("<") || operator.equals(">=") || operator.equals("<=")) {
            if (compare == Long.MIN_VALUE) {
                result = false;
            } else if (operator.equals(">")) {
                result = compare > 0;
            } else if (operator.equals("<")) {
                result = compare < 0;
            } else if (operator.equals(">=")) {
                result = compare >= 0;
            } else if (operator.equals("<=")) {
                result = compare <= 0;
            } else {
                result = false;
            }
        } else if (operator.equals("contains")) {
            // Both sides are lower-cased, so Hello World contains WORLD; non-string values never
            // match.
            if (itemValue instanceof String && opValue instanceof String) {
                String first = ((String) itemValue).toLowerCase();
                String second = ((String) opValue).toLowerCase();
                result = first.indexOf(second) >= 0;
            } else {
                result = false;
            }
        } else if (operator.equals("starts with")) {
            if (itemValue instanceof String && opValue instanceof String) {
                String first = ((String) itemValue).toLowerCase();
                String second = ((String) opValue).toLowerCase();
                // A match must begin at index 0 of the lower-cased item value.
                result = first.indexOf(second) == 0;
            } else {
                result = false;
            }
        } else {
            throw new UnsupportedOperationException(operator + " is not implemented yet");
        }
        return result;
    }

    @Override
    public int getParameterCount() {
        // A "?" takes one argument and a constant none.
        return value.getParameterCount();
    }

    @Override
    public Expression copyWithOffset(int offset) {
        // Only the value is re-indexed; BoundExpression.join uses this so the copy reads arguments
        // placed after the left side's.
        return new Operation(attribute, operator, value.copyWithOffset(offset));
    }

    public String getOperator() {
        return operator;
    }

    public Variable getAttribute() {
        return attribute;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Operation operation = (Operation) o;
            // Two operations are equal when attribute, operator and value all are, with a null
            // field equal only to null.
            if (attribute != null ? !attribute.equals(operation.attribute) : operation.attribute != null) {
                result = false;
            } else if (operator != null ? !operator.equals(operation.operator) : operation.operator != null) {
                result = false;
            } else {
                result = !(value != null ? !value.equals(operation.value) : operation.value != null);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = operator != null ? operator.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return attribute.getName() + " " + operator + " " + value;
    }
}
