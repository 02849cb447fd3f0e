/*
 * Pairs an Expression with the argument list its placeholders read, so it can be evaluated,
 * checked against the expression's attributes, and combined with another bound expression. join
 * keeps arguments in left-then-right order and shifts the right expression's parameters to match
 * that order.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.data.Day;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link Expression} with a set of supplied values.
 * <p>
 * Operations like {@link Expression#evaluate(com.brinorio.Evaluable, Object...)}
 * can now be done without supplying values as they are bound in this object
 * </p>
 */
public class BoundExpression {
    private Expression expression;
    private List<Object> arguments;

    public BoundExpression(Expression expression, List<Object> arguments) {
        this.expression = expression;
        this.arguments = arguments;
    }

    public BoundExpression(Expression expression, Object... arguments) {
        this(expression, Arrays.asList(arguments));
    }

    /**
     * Builds attribute = ? with the placeholder at index 0 bound to value.
     */
    public BoundExpression(Variable attribute, Object value) {
        this(new Operation(attribute, "=", new InterpolationValue(0)), value);
    }

    public Expression getExpression() {
        return expression;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * The bound list is passed as the varargs array that the expression's placeholders index into.
     */
    public boolean evaluate(Evaluable item) {
        return expression.evaluate(item, arguments.toArray());
    }

    /**
     * For example, if this expression has 2 parameters bound to [a, b] and that has 1 bound to
     * [c], the right side is copied with offset 2 so its placeholder reads position 2, which holds
     * c in the combined list [a, b, c].
     */
    public BoundExpression join(BoundExpression that) {
        int offset = expression.getParameterCount();
        List<Object> args = new ArrayList<Object>();
        args.addAll(arguments);
        args.addAll(that.arguments);
        Expression andExp = new AndExpression(expression, that.expression.copyWithOffset(offset));
        return new BoundExpression(andExp, args);
    }

    @Override
    public String toString() {
        return expression.toString();
    }

    /**
     * Relationship attributes are bound to String values; other attributes defer to their type's
     * check.
     */
    private boolean isValidType(Variable attribute, Object arg) {
        return attribute.isRelationship()
                ? arg instanceof String
                : attribute.getType().isCorrectType(arg);
    }

    /**
     * Returns null when the arguments fit, otherwise the message for the first mismatch;
     * attributes and arguments are paired by position, so 2 attributes with 3 arguments gives 2
     * arguments expected.
     */
    public String getValidationMessage() {
        Variable[] variables = expression.getAttributes();
        String message = null;
        if (variables.length == arguments.size()) {
            for (int i = 0; i < variables.length; i++) {
                Variable attribute = variables[i];
                Object arg = arguments.get(i);
                // null arguments and Day values are accepted
                if (arg != null && !isValidType(attribute, arg) && !(arg instanceof Day)) {
                    message = "'" + arg + "' is not a valid value for attribute '" + attribute.getName() + "'";
                    break;
                }
            }
        } else {
            message = variables.length + " arguments expected";
        }
        return message;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            BoundExpression that = (BoundExpression) o;
            // Expressions are compared by their string form, then arguments by list equality.
            if (!expression.toString().equals(that.expression.toString())) {
                result = false;
            } else if (!arguments.equals(that.arguments)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = expression != null ? expression.hashCode() : 0;
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        return result;
    }
}
