package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A signature pad. It has a place among View's item classes; no view element builds it yet.
 */
public class SignatureItem extends ViewItem {
    public SignatureItem(View view, FormatString label) {
        super(view, label);
    }
}
