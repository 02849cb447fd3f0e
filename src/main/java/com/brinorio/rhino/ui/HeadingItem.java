package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A heading. It has a place among View's item classes; no view element builds it yet.
 */
public class HeadingItem extends ViewItem {
    public HeadingItem(View view, FormatString label) {
        super(view, label);
    }
}
