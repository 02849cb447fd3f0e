package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A table of values. It has a place among View's item classes; no view element builds it yet.
 */
public class TableItem extends ViewItem {
    public TableItem(View view, FormatString label) {
        super(view, label);
    }
}
