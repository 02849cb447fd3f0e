/*
 * Holds an ordered array of sub-expressions that must all hold for an item, and rewrites such
 * conjunctions into an OrExpression of AndExpressions through normalize. Parameter counts and
 * attributes are gathered from the operands in array order, so the n-th placeholder argument lines
 * up with the n-th collected attribute. copyWithOffset, join and normalize build new expressions
 * rather than changing this one. normalize relies on each operand's normalize returning an
 * OrExpression whose operands are all AndExpressions.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a series of component clauses, joined by the 'and' operator
 * 
 */
public class AndExpression extends Expression {
    private Expression[] operands;

    public AndExpression(Expression... operands) {
        this.operands = operands;
    }

    /**
     * Stops at the first operand that fails; with no operands the loop never runs and the result
     * is true.
     */
    @Override
    public boolean evaluate(Evaluable item, Object... arguments) {
        for (Expression operand : operands) {
            if (!operand.evaluate(item, arguments)) {
                return false;
            }
        }
        return true;
    }

    public Expression[] getOperands() {
        return operands;
    }

    @Override
    public int getParameterCount() {
        int count = 0;
        for (Expression operand : operands) {
            count += operand.getParameterCount();
        }
        return count;
    }

    /**
     * Attributes are concatenated in operand order, the same order in which getParameterCount sums
     * the operands' placeholders.
     */
    @Override
    public Variable[] getAttributes() {
        List<Variable> result = new ArrayList<>();
        for (Expression operand : operands) {
            result.addAll(Arrays.asList(operand.getAttributes()));
        }
        return result.toArray(new Variable[result.size()]);
    }

    @Override
    public Expression copyWithOffset(int n) {
        List<Expression> newOperands = new ArrayList<>();
        for (Expression operand : operands) {
            newOperands.add(operand.copyWithOffset(n));
        }
        return new AndExpression(newOperands.toArray(new Expression[newOperands.size()]));
    }

    /**
     * Concatenates this expression's operands before rhs's into a new flat conjunction, which is
     * how normalize combines one left term with one right term.
     */
    public AndExpression join(AndExpression rhs) {
        List<Expression> ops = new ArrayList<>();
        ops.addAll(Arrays.asList(operands));
        ops.addAll(Arrays.asList(rhs.operands));
        return new AndExpression(ops.toArray(new Expression[ops.size()]));
    }

    @Override
    public OrExpression normalize() {
        OrExpression expression;
        if (operands.length == 0) {
            expression = new OrExpression(this);
        } else if (operands.length == 1) {
            expression = operands[0].normalize();
        } else if (operands.length == 2) {
            // Each side normalizes to an OrExpression of AndExpressions, which is why the casts
            // below hold; the double loop distributes the and across both lists, so (A or B) and C
            // gives (A and C) or (B and C).
            Expression[] leftBranch = operands[0].normalize().getOperands();
            Expression[] rightBranch = operands[1].normalize().getOperands();
            List<Expression> newOperands = new ArrayList<>();
            for (Expression left : leftBranch) {
                AndExpression leftExp = (AndExpression) left;
                for (Expression right : rightBranch) {
                    AndExpression rightExp = (AndExpression) right;
                    newOperands.add(leftExp.join(rightExp));
                }
            }
            expression = new OrExpression(newOperands.toArray(new Expression[newOperands.size()]));
        } else {// split into the first two operands and the rest, then normalize the pair
            // With more than two operands, for example A, B, C, D, the pair (A and B) and the rest
            // (C and D) become a two-operand conjunction, so the branch above does the
            // distributing and the rest recurses while it still has more than two operands.
            AndExpression lhs = new AndExpression(Arrays.copyOfRange(operands, 0, 2));
            AndExpression rhs = new AndExpression(Arrays.copyOfRange(operands, 2, operands.length));
            expression = new AndExpression(lhs, rhs).normalize();
        }
        return expression;
    }

    @Override
    public boolean equals(Object that) {
        boolean equal = true;
        if (this == that) {
            equal = true;
        } else if (that == null || getClass() != that.getClass()) {
            equal = false;
        } else {

            AndExpression other = (AndExpression) that;

            if (!Arrays.equals(operands, other.operands)) {
                equal = false;
            }

        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares the operand arrays element by element in order.
        return operands != null ? Arrays.hashCode(operands) : 0;
    }

    @Override
    public String toString() {
        String str = "(";
        for (int i = 0; i < operands.length; i++) {
            str += operands[i];
            if (i != operands.length - 1) {
                str += " and ";
            }
        }
        return str + ")";
    }

}
