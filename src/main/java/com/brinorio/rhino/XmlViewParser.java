/*
 * Builds a View from a view's XML document and then loads the view's script. loadView parses the
 * stream, checks the root tag and hands each child element to load, which dispatches on the tag:
 * var and param go to the schema parser, link to loadLink, and anything else to loadItem, with
 * lists handled by loadList. Declarations are loaded before items, so links and variables already
 * exist when items refer to them. A CodeError or RuntimeException from one element is added to the
 * view's error list, and ParseTracer holds the position of the element being read until loadView
 * clears it.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ChecklistItem;
import com.brinorio.rhino.ui.DateItem;
import com.brinorio.rhino.ui.DateTimeItem;
import com.brinorio.rhino.ui.GpsItem;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.PictureItem;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;
import com.brinorio.rhino.ui.SingleChoiceItem;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.schema.UndefinedError;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.brinorio.rhino.XmlSchemaParser.attribute;

/**
 * Reads a view's XML (views/&lt;path&gt;.xml) into a View, and loads its script. The root is
 * &lt;view title&gt;; var, param and link elements are read first, then the items in order. Errors
 * are kept on the view instead of thrown, so one bad element doesn't stop the rest from loading.
 */
public class XmlViewParser {

    /**
     * Order matters here: var and param come before link, because loadLink checks each argument
     * against the view's variables.
     */
    private static final List<String> DECLARATIONS = Arrays.asList("var", "param", "link");

    private Application application;
    /**
     * A single schema parser, built over the application's schema, reads every var and param
     * element of the views this parser loads.
     */
    private XmlSchemaParser schemaParser;

    public XmlViewParser(Application application) {
        this.application = application;
        this.schemaParser = new XmlSchemaParser(application, application.getSchema());
    }

    public View loadView(String path, InputStream in) throws IOException {
        try {
            // The name "views/<path>.xml" is handed to the XML parser along with the stream.
            Document doc = XmlHelper.parse(in, "views/" + path + ".xml");
            Element root = doc.getDocumentElement();
            View view = new View(application, path, FormatString.construct(attribute(root, "title")));
            // XML-level errors found while parsing are copied onto the view rather than thrown.
            view.getErrors().addAll(XmlHelper.getErrors(doc));
            view.setNativeImplementation(attribute(root, "implementation"));
            // A wrong root tag records one error and skips every child, yet the script is still
            // loaded and the view returned.
            if (!root.getTagName().equals("view")) {
                ParseTracer.setSourcePosition(root);
                view.getErrors().add(new CodeError("<view> root tag expected"));
            } else {
                // First pass: each declaration kind in turn, so a <button link="x"> placed above
                // <link name="x"> still finds its link.
                for (String declaration : DECLARATIONS) {
                    for (Element element : new ElementIterator(root, declaration)) {
                        load(view, element);
                    }
                }
                // Second pass: the remaining elements in document order, which becomes the order
                // of the view's children.
                for (Element element : new ElementIterator(root)) {
                    if (!DECLARATIONS.contains(element.getTagName())) {
                        load(view, element);
                    }
                }
            }
            // The script is loaded even when errors were recorded.
            view.loadScript();
            return view;
        } finally {
            // Clearing in finally keeps a stale position from tagging errors of a later parse,
            // even when parsing throws.
            ParseTracer.clear();
        }
    }

    private void load(View view, Element element) {
        // Set before dispatch, so errors raised while reading this element point at it.
        ParseTracer.setSourcePosition(element);
        try {
            String tag = element.getTagName();
            if (tag.equals("var")) {
                view.addVariable(schemaParser.loadVariable(element));
            } else if (tag.equals("param")) {
                view.addParameter(schemaParser.loadVariable(element));
            } else if (tag.equals("link")) {
                view.addLink(loadLink(view, element));
            } else {
                view.addChild(loadItem(view, element));
            }
        } catch (CodeError e) {
            view.getErrors().add(e);
        } catch (RuntimeException e) {
            // Other runtime failures are wrapped too, so one broken element never stops the loop
            // over its siblings.
            view.getErrors().add(new CodeError(e));
        }
    }

    /**
     * &lt;link name view arguments on-dismiss&gt;: arguments are comma-separated expressions.
     */
    private Link loadLink(View view, Element element) throws CodeError {
        String arguments = attribute(element, "arguments");
        // StringUtils.split treats each comma and space as a separator and drops empty tokens, so
        // "a, b" gives [a, b] and a missing attribute gives an empty list.
        List<String> expressions = Arrays.asList(arguments == null ? new String[0] : StringUtils.split(arguments, ", "));
        for (String expression : expressions) {
            // Each argument must resolve to a variable of the view. The first one that doesn't
            // throws, and the link is not added.
            if (Evaluator.getVariable(view, expression) == null) {
                throw new UndefinedError(expression);
            }
        }
        // name and view are both mandatory. on-dismiss may be null.
        return new Link(view, required(element, "name"), required(element, "view"), expressions, attribute(element, "on-dismiss"));
    }

    /**
     * Each item element is named after its item class: textinput, date, datetime, checklist,
     * singlechoicedropdown, singlechoiceradio, list, button, gps, picture and info.
     */
    private ViewItem loadItem(View view, Element element) throws CodeError {
        String tag = element.getTagName();
        FormatString label = FormatString.construct(attribute(element, "label"));
        ViewItem item;
        // Every item kind except list, button and info needs a bind attribute, and required throws
        // when it is missing.
        if (tag.equals("textinput")) {
            item = new TextInputItem(view, label, required(element, "bind"), FormatString.construct(attribute(element, "placeholder")));
        } else if (tag.equals("date")) {
            item = new DateItem(view, label, required(element, "bind"));
        } else if (tag.equals("datetime")) {
            item = new DateTimeItem(view, label, required(element, "bind"));
        } else if (tag.equals("checklist")) {
            item = new ChecklistItem(view, label, required(element, "bind"));
        } else if (tag.equals("singlechoicedropdown") || tag.equals("singlechoiceradio")) {
            // Radio and dropdown differ only in the class built. Both take the same on-change
            // handler name.
            SingleChoiceItem choice = tag.equals("singlechoiceradio") ? new SingleChoiceRadioItem(view, label, required(element, "bind"))
                    : new SingleChoiceDropdownItem(view, label, required(element, "bind"));
            choice.setOnChange(attribute(element, "on-change"));
            item = choice;
        } else if (tag.equals("list")) {
            item = loadList(view, element, label);
        } else if (tag.equals("button")) {
            ButtonItem button = new ButtonItem(view, label);
            button.setOnPress(attribute(element, "on-press"));
            String linkName = attribute(element, "link");
            if (linkName != null) {
                // Works because links were loaded in the first pass. An unknown name throws, and
                // the button is dropped.
                if (view.getLink(linkName) == null) {
                    throw new UndefinedError(linkName, "is not a link of this view");
                }
                button.setLink(view.getLink(linkName));
            }
            // Validation stays on unless the attribute is exactly "false". A missing attribute
            // means validating.
            button.setValidating(!"false".equals(attribute(element, "validate")));
            button.setIconRef(FormatString.construct(attribute(element, "icon")));
            button.setSubtext(FormatString.construct(attribute(element, "subtext")));
            item = button;
        } else if (tag.equals("gps")) {
            item = new GpsItem(view, label, required(element, "bind"), attribute(element, "on-change"));
        } else if (tag.equals("picture")) {
            item = new PictureItem(view, label, required(element, "bind"), attribute(element, "source"), attribute(element, "on-capture"));
        } else if (tag.equals("info")) {
            // The element's text content is the format string shown, with label taken from the
            // attribute as for other items.
            item = new InfoItem(view, label, FormatString.construct(element.getTextContent()));
        } else {
            throw new CodeError("<" + tag + "> is not a view item");
        }
        // Required only when the attribute is exactly "true". Any other value or none leaves it
        // optional.
        item.setRequired("true".equals(attribute(element, "required")));
        return item;
    }

    /**
     * &lt;list collection bind type empty-text&gt; with &lt;info&gt; columns and &lt;action label
     * on-press&gt; children.
     */
    private ListItem loadList(View view, Element element, FormatString label) throws CodeError {
        // Only collection is mandatory. bind, type and empty-text may be absent.
        ListItem list = new ListItem(view, label, required(element, "collection"), attribute(element, "bind"),
                ListItem.getListType(attribute(element, "type")), FormatString.construct(attribute(element, "empty-text")));
        for (Element child : new ElementIterator(element)) {
            // Each child moves the traced position, so a bad child is reported at its own line.
            ParseTracer.setSourcePosition(child);
            FormatString childLabel = FormatString.construct(attribute(child, "label"));
            if (child.getTagName().equals("info")) {
                list.getColumns().add(new InfoItem(view, childLabel, FormatString.construct(child.getTextContent())));
            } else if (child.getTagName().equals("action")) {
                list.addAction(new ListItem.Action(childLabel, required(child, "on-press")));
            } else {
                // One unknown child throws out of the whole list, so load records a single error
                // and the list is not added.
                throw new CodeError("<" + child.getTagName() + "> is not a list column or action");
            }
        }
        return list;
    }

    /**
     * Turns a missing attribute into a CodeError, e.g. "bind is required on <date>".
     */
    private static String required(Element element, String name) throws CodeError {
        String value = attribute(element, name);
        if (value == null) {
            throw new CodeError(name + " is required on <" + element.getTagName() + ">");
        }
        return value;
    }
}
