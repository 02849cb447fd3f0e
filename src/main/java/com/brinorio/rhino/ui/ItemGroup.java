package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

import java.util.ArrayList;
import java.util.List;

/**
 * Items shown together under a label, in order. A view's content is one group.
 */
public class ItemGroup<T extends ViewItem> extends ViewItem {
    private List<T> items = new ArrayList<T>();

    public ItemGroup(View view, FormatString label) {
        super(view, label);
    }

    public void add(T item) {
        items.add(item);
    }

    public List<T> getItems() {
        return items;
    }
}
