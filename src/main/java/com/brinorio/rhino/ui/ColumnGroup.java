package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * Columns shown side by side. It has a place among View's item classes; no view element builds it yet.
 */
public class ColumnGroup extends ViewItem {
    public ColumnGroup(View view, FormatString label) {
        super(view, label);
    }
}
