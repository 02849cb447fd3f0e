/*
 * Describes a button in a view that is never editable. It keeps an optional press handler as
 * source text, an optional link, a validating flag that starts as true, and icon and subtext
 * format strings that are resolved against a scope only when asked.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.rhino.FunctionExpression;

public class ButtonItem extends ViewItem {
    private String onPress;
    private Link link;
    private boolean validating = true;
    private FormatString iconRef;
    private FormatString subtext;

    public ButtonItem(View view, FormatString label) {
        super(view, label);
    }

    public FunctionExpression getOnPress() {
        // Wraps the stored source in a new FunctionExpression on every call, so each caller gets a
        // fresh object; returns null when no handler was set.
        return onPress == null ? null : new FunctionExpression(onPress);
    }

    public void setOnPress(String onPress) {
        this.onPress = onPress;
    }

    public Link getLink() {
        return link;
    }
    
    @Override
    public boolean isEditable() {
        return false;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public FormatString getIconRef() {
        return iconRef;
    }

    public String getIconRef(Evaluable scope) {
        return iconRef == null ? null : iconRef.format(scope);
    }

    public boolean fillIcon(Evaluable scope) {
        // True only when an icon is set and its formatted name ends in .fill.png, e.g.
        // "star.fill.png" gives true and "star.png" gives false.
        return iconRef == null ? false : iconRef.format(scope).endsWith(".fill.png");
    }

    public void setIconRef(FormatString iconRef) {
        this.iconRef = iconRef;
    }

    public FormatString getSubtext() {
        return subtext;
    }

    public void setSubtext(FormatString subtext) {
        this.subtext = subtext;
    }

}
