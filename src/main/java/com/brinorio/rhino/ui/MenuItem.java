package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * An entry of a menu. It has a place among View's item classes; no view element builds it yet.
 */
public class MenuItem extends ViewItem {
    public MenuItem(View view, FormatString label) {
        super(view, label);
    }
}
