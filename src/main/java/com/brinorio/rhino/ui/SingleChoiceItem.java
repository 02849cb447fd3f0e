/*
 * Abstract base for single-choice controls bound to an enum-like field of string, integer or
 * boolean type. As in ChecklistItem, the constructor copies the type's option keys into a default
 * option array. setOptions can narrow or reorder that array, and getValidOptions maps the
 * surviving keys to their labels. The current value is read from the scope as a plain object, and
 * an optional onChange handler is kept as text.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.schema.ChoiceType;
import com.brinorio.schema.SingleChoiceBooleanType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SingleChoiceItem extends ViewItem {
    private String bind;
    private String onChange;
    private ChoiceType type;
    private Object[] options;

    public SingleChoiceItem(View view, FormatString label, String bind)
            throws CodeError {
        super(view, label);
        
        this.bind = bind;
        
        Type type = view.getExpressionType(bind);
        // A binding the view cannot resolve returns null, which fails all three tests and gets the
        // same "is not an enum" error.
        if (!(type instanceof SingleChoiceStringType) &&
            !(type instanceof SingleChoiceIntegerType) &&
            !(type instanceof SingleChoiceBooleanType)) {
            throw new UndefinedError(bind, "is not an enum");
        }
        this.type = (ChoiceType) type;

        Map<?, String> optionsMapping = this.type.getOptions();
        options = new Object[optionsMapping.size()];
        int i = 0;
        for (Object value : optionsMapping.keySet()) {
            options[i] = value;
            i++;
        }
    }
    
    public String getOnChange() {
        return onChange;
    }
    
    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }
    
    @Override
    public String getBinding() {
        return bind;
    }
    public ChoiceType getBindingType() {
        return type;
    }
    
    public void setOptions(Object[] options) {
        this.options = options;
    }
    
    public Map<Object, String> getValidOptions() {
        Map<?, String> allOptions = type.getOptions();
        Map<Object, String> validOptions = new LinkedHashMap<Object, String>();
        // Iterates the configured array rather than the type's map, so order follows setOptions.
        // For example, options ["b", "a"] yield b before a, and keys the type lacks are left out.
        for (Object value : options) {
            if (type.hasOption(value)) {
                validOptions.put(value, allOptions.get(value));
            }
        }
        
        return validOptions;
    }
    
    public Object getValue(Evaluable scope) {
        return scope.evaluate(bind);
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
