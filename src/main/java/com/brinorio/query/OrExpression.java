/*
 * Holds sub-expressions of which at least one must hold for an item, and flattens itself into
 * disjunctive form where every operand is an AndExpression. Parameters and attributes are gathered
 * in operand order, as in AndExpression, so placeholders and arguments stay aligned.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Represents a series of component clauses, joined by the 'or' operator
 * 
 */
public class OrExpression extends Expression {

    private Expression[] operands;

    public OrExpression(Expression... operands) {
        this.operands = operands;
    }

    @Override
    public boolean evaluate(Evaluable item, Object... arguments) {
        // empty expressions always evaluate to true
        boolean matches = true;
        // The first matching operand ends the search.
        if (operands.length != 0) {
            matches = false;
            for (Expression operand : operands) {
                if (operand.evaluate(item, arguments)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    @Override
    public int getParameterCount() {
        int count = 0;
        for (Expression operand : operands) {
            count += operand.getParameterCount();
        }
        return count;
    }

    @Override
    public Variable[] getAttributes() {
        List<Variable> result = new ArrayList<>();
        for (Expression operand : operands) {
            result.addAll(Arrays.asList(operand.getAttributes()));
        }
        return result.toArray(new Variable[result.size()]);
    }

    /**
     * Each operand gets the same offset because its placeholders already index into the one shared
     * argument list.
     */
    @Override
    public Expression copyWithOffset(int offset) {
        List<Expression> newOperands = new ArrayList<>();
        for (Expression operand : operands) {
            newOperands.add(operand.copyWithOffset(offset));
        }
        return new OrExpression(newOperands.toArray(new Expression[newOperands.size()]));
    }

    public Expression[] getOperands() {
        return operands;
    }

    @Override
    public boolean equals(Object that) {
        boolean equal = true;
        if (this == that) {
            equal = true;
        } else if (that == null || getClass() != that.getClass()) {
            equal = false;
        } else {

            OrExpression other = (OrExpression) that;

            if (!Arrays.equals(operands, other.operands)) {
                equal = false;
            }

        }

        return equal;
    }

    @Override
    public int hashCode() {
        return operands != null ? Arrays.hashCode(operands) : 0;
    }

    @Override
    public String toString() {
        String str = "(";
        for (int i = 0; i < operands.length; i++) {
            str += operands[i];
            if (i != operands.length - 1) {
                str += " or ";
            }
        }
        return str + ")";
    }

    @Override
    public OrExpression normalize() {
        // Every operand's normalized form is an OrExpression of AndExpressions, so splicing their
        // operands together yields one flat disjunction; for example (A or (B or C)) becomes ((A)
        // or (B) or (C)).
        List<Expression> newOperands = new ArrayList<>();
        for (Expression operand : operands) {
            OrExpression normalized = operand.normalize();
            newOperands.addAll(Arrays.asList(normalized.operands));
        }

        // Expressions with no operands always evaluate to true
        if (newOperands.size() == 0) {
            // A single empty conjunction keeps the result non-empty, so when
            // AndExpression.normalize distributes another term over it the product keeps that term
            // rather than yielding no terms.
            newOperands.add(new AndExpression());
        }
        return new OrExpression(newOperands.toArray(new Expression[newOperands.size()]));
    }
}
