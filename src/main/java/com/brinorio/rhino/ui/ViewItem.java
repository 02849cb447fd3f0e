package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;

/**
 * One item of a view, with an optional label. Its cid, given by the view, identifies it among the
 * view's items.
 */
public class ViewItem {
    private FormatString label;
    private int cid;
    private boolean required;

    public ViewItem(View view, FormatString label) {
        this.label = label;
        this.cid = view.nextCid(getClass());
    }

    public FormatString getLabel() {
        return label;
    }

    public String getLabel(Evaluable scope) {
        return label == null ? null : label.format(scope);
    }

    /**
     * The expression of the value the item shows and edits; null for items without one.
     */
    public String getBinding() {
        return null;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Whether the item must have a value before a validating button runs.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getCid() {
        return cid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + cid + "]";
    }
}
