package com.brinorio.rhino;

import java.util.List;

/**
 * Opens the view at a path with arguments for its parameters or, as a dismiss link, closes the
 * current view and returns to the view at the path (the parent when the path is null).
 */
public class LinkFlow implements Flow {
    private String viewPath;
    private List<Object> arguments;
    private String onDismiss;
    private boolean dismissLink;

    public LinkFlow(String viewPath, List<Object> arguments, String onDismiss, boolean dismissLink) {
        this.viewPath = viewPath;
        this.arguments = arguments;
        this.onDismiss = onDismiss;
        this.dismissLink = dismissLink;
    }

    public String getViewPath() {
        return viewPath;
    }

    /**
     * Java values (Items, numbers, text...), one per parameter of the opened view, in order.
     */
    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * The function this view runs when the opened view is dismissed; null for "resume".
     */
    public String getOnDismiss() {
        return onDismiss;
    }

    public boolean isDismissLink() {
        return dismissLink;
    }

    @Override
    public String toString() {
        return (dismissLink ? "dismiss " : "link ") + viewPath + arguments;
    }
}
