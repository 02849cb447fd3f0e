package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A side menu. It has a place among View's item classes; no view element builds it yet.
 */
public class Sidebar extends ViewItem {
    public Sidebar(View view, FormatString label) {
        super(view, label);
    }
}
