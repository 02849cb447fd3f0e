package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

/**
 * A single choice shown as a radio.
 */
public class SingleChoiceRadioItem extends SingleChoiceItem {
    public SingleChoiceRadioItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label, bind);
    }
}
