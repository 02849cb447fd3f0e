package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;

/**
 * Read-only text with a label; as a list column its text is formatted for each row's object.
 */
public class InfoItem extends ViewItem {
    private FormatString text;

    public InfoItem(View view, FormatString label, FormatString text) {
        super(view, label);
        this.text = text;
    }

    public String getText(Evaluable scope) {
        return text == null ? null : text.format(scope);
    }
}
