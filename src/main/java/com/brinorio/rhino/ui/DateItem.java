/*
 * Binds a date picker to an expression that must be of date or datetime type. It converts between
 * the java.util.Date the control uses and the Day value that date-typed fields hold.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.data.Day;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.DateType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Date;

public class DateItem extends ViewItem {
    private String bind;
    private Type type;

    public DateItem(View view, FormatString label, String bind)
            throws CodeError {
        super(view, label);

        this.bind = bind;

        type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof DateType) && !(type instanceof DateTimeType)) {
            throw new UndefinedError(bind, "only date and datetime types are supported");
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
        Object value = scope.evaluate(bind);
        // Day values are unwrapped to their Date; anything else is cast directly, so null passes
        // through as null.
        return value instanceof Day ? ((Day) value).getDate() : (Date) value;       
    }

    public void setDate(Evaluable scope, Date date) throws TypeConversionException {
        if (type instanceof DateType) {
            // Date-typed bindings receive a Day built from the picked Date, and null clears the
            // value instead of building a Day.
            scope.evaluate(bind, date == null ? null : new Day(date));
        } else {
            scope.evaluate(bind, date);
        }
    }
}
