/*
 * A location-capture view item whose constructor rejects a binding that is undefined or is not of
 * location type, so a bad binding fails while the view loads. It records an optional on-change
 * function name.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.LocationType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

/**
 * Captures the device's location into a location binding, and names a function to call with each
 * new location.
 */
public class GpsItem extends ViewItem {
    private String bind;
    private String onChange;

    public GpsItem(View view, FormatString label, String bind, String onChange) throws CodeError {
        super(view, label);
        this.bind = bind;
        this.onChange = onChange;

        // The binding is resolved against the view's variables, so those must be loaded before
        // this item.
        Type type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof LocationType)) {
            throw new UndefinedError(bind, "is not a location");
        }
    }

    @Override
    public String getBinding() {
        return bind;
    }

    @Override
    public boolean isEditable() {
        // Always editable: it writes the captured location into its binding.
        return true;
    }

    public String getOnChange() {
        return onChange;
    }
}
