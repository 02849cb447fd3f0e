package com.brinorio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The child elements of an element, optionally only those with one tag name. Grandchildren are
 * not visited.
 */
public class ElementIterator implements Iterable<Element> {
    private final List<Element> elements = new ArrayList<Element>();

    public ElementIterator(Element parent) {
        this(parent, null);
    }

    public ElementIterator(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
                elements.add((Element) node);
            }
        }
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }
}
