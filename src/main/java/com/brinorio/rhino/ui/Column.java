package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A column of a table or column group. It has a place among View's item classes; no view element builds it yet.
 */
public class Column extends ViewItem {
    public Column(View view, FormatString label) {
        super(view, label);
    }
}
