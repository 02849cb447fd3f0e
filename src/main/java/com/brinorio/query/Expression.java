package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

/**
 * 
 * Represents a component of a query that can evaluate whether an object satisfies the clause.
 *
 */
public abstract class Expression {

    public abstract boolean evaluate(Evaluable item, Object... arguments);

    public abstract int getParameterCount();

    public abstract Variable[] getAttributes();

    public abstract Expression copyWithOffset(int offset);

    /**
     * A leaf normalizes to one OR holding a one-clause AND. AndExpression.normalize depends on
     * that shape for its casts.
     */
    public OrExpression normalize() {
        return new OrExpression(new AndExpression(this));
    }
}
