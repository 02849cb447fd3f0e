package com.brinorio.xml;

import org.w3c.dom.Element;

/**
 * Remembers, per thread, which element of which file is being read, so errors can say where they
 * are. XmlHelper records each element's position when it parses.
 */
public class ParseTracer {
    private static final ThreadLocal<String> position = new ThreadLocal<String>();

    public static void setSourcePosition(Element element) {
        position.set((String) element.getUserData(XmlHelper.POSITION));
    }

    public static String getSourcePosition() {
        return position.get();
    }

    public static void clear() {
        position.remove();
    }
}
