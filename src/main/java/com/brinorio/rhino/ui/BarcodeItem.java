package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A barcode scanner item. It has a place among View's item classes; no view element builds it yet.
 */
public class BarcodeItem extends ViewItem {
    public BarcodeItem(View view, FormatString label) {
        super(view, label);
    }
}
