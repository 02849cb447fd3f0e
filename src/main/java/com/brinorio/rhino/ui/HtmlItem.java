package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A block of HTML. It has a place among View's item classes; no view element builds it yet.
 */
public class HtmlItem extends ViewItem {
    public HtmlItem(View view, FormatString label) {
        super(view, label);
    }
}
