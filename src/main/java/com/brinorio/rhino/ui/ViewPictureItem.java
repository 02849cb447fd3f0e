package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A picture shown read-only. It has a place among View's item classes; no view element builds it yet.
 */
public class ViewPictureItem extends ViewItem {
    public ViewPictureItem(View view, FormatString label) {
        super(view, label);
    }
}
