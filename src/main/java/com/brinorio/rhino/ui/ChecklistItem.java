/*
 * Binds a multiple-choice field to a checklist control. The constructor checks the bound
 * expression's type in the view. It then copies that type's option keys, in the map's iteration
 * order, into the default option array. setOptions may replace that array, and getValidOptions
 * filters it back against the type. Values are read and written as sets through an Evaluable
 * scope.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.schema.ChoiceType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChecklistItem extends ViewItem {
    private String bind;
    private ChoiceType type;
    private Object[] options;

    public ChecklistItem(View view, FormatString label, String bind)
            throws CodeError {
        super(view, label);
        
        this.bind = bind;
        // A binding the view cannot resolve returns null, which fails both instanceof tests, so it
        // is reported with the same enum_set error.
        Type type = view.getExpressionType(bind);
        if (!(type instanceof MultipleChoiceStringType) &&
            !(type instanceof MultipleChoiceIntegerType)) {
            throw new UndefinedError(bind, "is not an enum_set");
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
    
    @Override
    public String getBinding() {
        return bind;
    }
    
    public void setOptions(Object[] options) {
        this.options = options;
    }
    
    public Map<Object, String> getValidOptions() {
        Map<?, String> allOptions = type.getOptions();
        Map<Object, String> validOptions = new LinkedHashMap<Object, String>();
        // Keeps the order of the options array and drops entries that type.hasOption rejects, e.g.
        // options [3, 9] against type options {1, 3} give a map holding only 3 and its label.
        for (Object value : options) {
            if (type.hasOption(value)) {
                validOptions.put(value, allOptions.get(value));
            }
        }
        
        return validOptions;
    }
    
    public Set<?> getValue(Evaluable scope) {
        Object value = scope.evaluate(bind);
        // An unset binding yields an empty TreeSet rather than null; any other non-Set value fails
        // the cast.
        return value == null ? new TreeSet<Object>() : (Set<?>) value;
    }
    
    public void setValue(Evaluable scope, Set<?> values) throws TypeConversionException {
        scope.evaluate(bind, values);
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
