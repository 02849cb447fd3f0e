/*
 * Binds a date-and-time control to an expression whose type must be a datetime. The constructor
 * rejects undefined expressions and other types, and getDate and setDate pass java.util.Date
 * values through the scope with no conversion.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Date;

public class DateTimeItem extends ViewItem {
    private String bind;

    public DateTimeItem(View view, FormatString label, String bind)
            throws CodeError {
        super(view, label);

        this.bind = bind;

        Type type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof DateTimeType)) {
            throw new UndefinedError(bind, "only datetime types are supported");
        }
    }

    @Override
    public String getBinding() {
        return bind;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public Date getDate(Evaluable scope) {
        // The cast is unchecked, so a non-Date value in the binding raises ClassCastException;
        // null is returned as null.
        return (Date) scope.evaluate(bind);
    }

    public void setDate(Evaluable scope, Date date) throws TypeConversionException {
        scope.evaluate(bind, date);
    }
}
