/*
 * Binds a text field to a string, integer or decimal variable that is resolved through Evaluator
 * in the constructor. getTextValue renders the current value with toString, and setTextValue
 * parses typed text according to the bound type. isEquivalentValue compares two texts numerically
 * for number types, so that e.g. "1.0" and "1" count as equal.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.schema.DecimalType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;

public class TextInputItem extends ViewItem {
    private String bind;
    private Variable var;
    private FormatString placeholder;
    private Type type;

    public TextInputItem(View view, FormatString label, String bind,
            FormatString placeholder) throws CodeError {
        super(view, label);
        
        this.bind = bind;

        var = Evaluator.getVariable(view, bind);
        this.placeholder = placeholder;
        
        if (var == null) {
            throw new UndefinedError(bind);
        }

        Type type = var.getType();
        if (!(type instanceof StringType) && !(type instanceof IntegerType) &&
            !(type instanceof DecimalType)) {
            throw new CodeError("textinput can only be used for a string, int or decimal");
        }
        this.type = type;
    }

    @Override
    public String getBinding() {
        return bind;
    }
    
    public String getTextValue(Evaluable scope) {
        Object value = scope.evaluate(bind);
        // An unset value shows as the empty string, which matches setTextValue storing null for
        // empty text.
        return value == null ? "" : value.toString();
    }

    public boolean isEquivalentValue(String a, String b) {
        return (type instanceof DecimalType || type instanceof IntegerType) ?
                isSameNumber(a, b) : a.equals(b);
    }
    
    public static boolean isSameNumber(String a, String b) {
        try {
            // Both texts are parsed as doubles, so "2" and "2.00" match. If either text fails to
            // parse, the raw strings are compared, e.g. "abc" matches only "abc".
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return a.equals(b);
        }
    }

    public StringType.Format getFormat() {
        // Number types map to fixed number formats, a string type supplies its own format, and
        // PLAIN is the remaining fallback.
        return type instanceof IntegerType ? StringType.Format.SIGNED_NUMBER :
               type instanceof DecimalType ? StringType.Format.DECIMAL_NUMBER :
               type instanceof StringType ? ((StringType) type).getFormat() :
               StringType.Format.PLAIN;
    }

    public void setTextValue(Evaluable scope, String text)
            throws NumberFormatException, TypeConversionException
    {
        // Empty text clears the value for every type. Integer text such as "1.5" makes
        // Integer.parseInt throw NumberFormatException, which reaches the caller before anything
        // is written.
        if (text.length() == 0) {
            scope.evaluate(bind, null);
        } else if (type instanceof StringType) {
            scope.evaluate(bind, text);
        } else if (type instanceof IntegerType) {
            int value = Integer.parseInt(text);
            scope.evaluate(bind, value);
        } else if (type instanceof DecimalType) {
            double value = Double.parseDouble(text);
            scope.evaluate(bind, value);
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }
    
    public FormatString getPlaceholder() {
        // Without a placeholder, the label is used as the hint.
        return placeholder == null ? getLabel() : placeholder;
    }
}
