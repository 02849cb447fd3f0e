package com.brinorio.rhino.ui;

import java.util.List;

/**
 * A named way from a view to another: the target view's path, the expressions whose values become
 * its parameters, and the function to run when the target is dismissed. Buttons and scripts
 * (link.name(...)) follow it.
 */
public class Link extends ViewItem {
    private String name;
    private String viewPath;
    private List<String> arguments;
    private String onDismiss;

    public Link(View view, String name, String viewPath, List<String> arguments, String onDismiss) {
        super(view, null);
        this.name = name;
        this.viewPath = viewPath;
        this.arguments = arguments;
        this.onDismiss = onDismiss;
    }

    public String getName() {
        return name;
    }

    public String getViewPath() {
        return viewPath;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public String getOnDismiss() {
        return onDismiss;
    }
}
