/*
 * Builds a DOM document from a SAX parse so that each element can carry its source line. The inner
 * Handler creates elements as SAX reports them and tags each with "name:line" under the POSITION
 * user-data key, which ParseTracer reads. Text is buffered until the next tag. Parse errors are
 * collected as CodeErrors in a list stored on the document under ERRORS and read back with
 * getErrors, so callers check that list rather than catch.
 */
package com.brinorio.xml;

import com.brinorio.CodeError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses XML into a DOM whose elements know their position ("name:line"). Errors do not throw:
 * they are kept with the document, which holds what was read up to the first fatal error (an
 * empty root named after the file when not even the root was read).
 */
public class XmlHelper {
    static final String POSITION = "position";
    private static final String ERRORS = "errors";

    public static Document parse(InputStream in, final String name) throws IOException {
        final Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        final List<CodeError> errors = new ArrayList<CodeError>();
        doc.setUserData(ERRORS, errors, null);
        class Handler extends DefaultHandler {
            private Locator locator;
            /**
             * Moves down on each start tag and back up on each end tag; when a fatal error stops
             * the parse, the tree built so far is kept.
             */
            private org.w3c.dom.Node current = doc;
            private StringBuilder text = new StringBuilder();

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            private void flushText() {
                // Text directly under the document, outside the root, is dropped because a
                // Document takes no text children; whitespace between tags inside elements is kept
                // as text nodes.
                if (text.length() > 0 && current != doc) {
                    current.appendChild(doc.createTextNode(text.toString()));
                }
                text.setLength(0);
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                flushText();
                Element element = doc.createElement(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    element.setAttribute(attributes.getQName(i), attributes.getValue(i));
                }
                // Uses the parser's line when it reports the start tag, so "<b/>" on the second
                // line of views.xml becomes "views.xml:2"; without a locator the line is 0.
                element.setUserData(POSITION, name + ":" + (locator == null ? 0 : locator.getLineNumber()), null);
                current.appendChild(element);
                current = element;
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                flushText();
                current = current.getParentNode();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void error(SAXParseException e) {
                errors.add(new CodeError(name + ":" + e.getLineNumber() + ": " + e.getMessage()));
            }
        }
        Handler handler = new Handler();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), handler);
        } catch (SAXParseException e) {
            // A fatal well-formedness error comes out of parse as this exception, not through
            // error(), so it is recorded the same way; "<a><b></a>" gives one error.
            handler.error(e);
        } catch (SAXException e) {
            errors.add(new CodeError(name + ": " + e.getMessage()));
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        // When parsing failed before any element, a root named after the file is added, so
        // getDocumentElement is never null for callers.
        if (doc.getDocumentElement() == null) {
            doc.appendChild(doc.createElement(name));
        }
        return doc;
    }

    @SuppressWarnings("unchecked")
    public static List<CodeError> getErrors(Document doc) {
        return (List<CodeError>) doc.getUserData(ERRORS);
    }
}
