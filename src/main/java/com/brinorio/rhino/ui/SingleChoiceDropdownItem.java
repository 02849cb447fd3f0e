package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

/**
 * A single choice shown as a dropdown.
 */
public class SingleChoiceDropdownItem extends SingleChoiceItem {
    public SingleChoiceDropdownItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label, bind);
    }
}
