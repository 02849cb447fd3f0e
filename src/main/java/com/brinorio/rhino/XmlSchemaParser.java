/*
 * Builds a Schema from a schema XML document, picking tag and attribute names in the constructor
 * from the application's isV3 and isV3_1 flags, so one parser reads the underscore format and the
 * two hyphenated formats. loadSchema(Element) walks the model elements in five passes in a fixed
 * order: create object types with their fields, then relationship and belongs-to links, then
 * has-many links that reuse those belongs-to entries, then notification settings that resolve
 * fields and belongs-to names, then indexes. A failure in one element is recorded on the schema's
 * error list and the walk goes on. The schema field is shared state read by every model lookup, so
 * it must be set by loadSchema(Element) or the two-argument constructor before the other load
 * methods run.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.FormatString;
import com.brinorio.data.NotificationConfiguration;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.brinorio.schema.SingleChoiceBooleanType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlSchemaParser {

    /**
     * These two flags pick between the underscore tag set and the hyphenated one; v3_1 further
     * renames the model element, the option key attribute and the related-model attribute.
     */
    private boolean v3;
    private boolean v3_1;
    private final String rootTag;
    private final String inverseOfTag;
    private final String belongsToTag;
    private final String hasManyTag;
    private final String fieldTag;
    private final String objectTag;
    private final String optionKeyTag;
    private final String relatedModelTag;
    /**
     * Schema being built; replaced on each loadSchema(Element) call and read by every name lookup
     * and by error().
     */
    private Schema schema;

    public static Schema loadSchema(Application application, InputStream in) throws IOException {
        // A fresh parser is made per call, so no schema state carries over between documents
        // loaded this way.
        return new XmlSchemaParser(application).loadSchema(in);
    }

    private void error(Exception e) {
        // Errors are collected instead of thrown; an exception that is not already a CodeError is
        // wrapped so the list holds a single type.
        if (e instanceof CodeError) {
            schema.getErrors().add((CodeError)e);
        } else {
            schema.getErrors().add(new CodeError(e));
        }
    }

    public XmlSchemaParser(Application application) {
        this.v3 = application.isV3();
        this.v3_1 = application.isV3_1();
        // Example: with v3 set, a field is read from a field element under data-model; otherwise
        // from an attribute element under schema.
        if (v3) {
            rootTag = "data-model";
            inverseOfTag = "inverse-of";
            belongsToTag = "belongs-to";
            hasManyTag = "has-many";
            fieldTag = "field";
        } else {
            rootTag = "schema";
            inverseOfTag = "inverse_of";
            belongsToTag = "belongs_to";
            hasManyTag = "has_many";
            fieldTag = "attribute";
        }

        // With v3_1 set, models are model elements, option values come from key, and belongs-to
        // and has-many name their target with model; otherwise object, value and type are used.
        if (v3_1) {
            objectTag = "model";
            optionKeyTag = "key";
            relatedModelTag = "model";
        } else {
            objectTag = "object";
            optionKeyTag = "value";
            relatedModelTag = "type";
        }
    }

    public XmlSchemaParser(Application application, Schema schema) {
        this(application);
        // Useful for calling the load methods directly; loadSchema(Element) replaces this schema
        // with a new one.
        this.schema = schema;
    }

    public Schema loadSchema(InputStream in) throws IOException {
        try {
            Document doc = XmlHelper.parse(in, "schema.xml");
            List<CodeError> errors = XmlHelper.getErrors(doc);
            Schema schema = loadSchema(doc.getDocumentElement());
            // XML-level errors from the parser go in at index 0 so they come before the errors
            // found while walking the tree.
            schema.getErrors().addAll(0, errors);
            return schema;
        } finally {
            // Called in finally so it runs whether or not parsing or loading throws.
            ParseTracer.clear();
        }
    }

    public Schema loadSchema(Element element) {
        schema = new Schema();
        // Only the underscore format turns auto indexing on.
        if (!v3) schema.setAutoIndexing(true);
        if (!element.getTagName().equals(rootTag)) {
            // On a wrong root the schema is returned with this one error and no types.
            error(new CodeError("<" + rootTag + "> root tag expected"));
            return schema;
        }
        // Pass 1: a field typed by a model, such as a query field, resolves only against types
        // already added by earlier iterations of this loop, so that model must appear earlier in
        // the document.
        for (Element child : new ElementIterator(element, objectTag)) {
            ParseTracer.setSourcePosition(child);
            try {
                schema.addObjectType(loadObjectType(child));
            } catch (Exception e) {
                error(e);
            }
        }
        // Pass 2: a relationship child registers the link on both sides at once, while a
        // belongs-to child registers only the child side and leaves its reverse name null until
        // pass 3.
        for (Element child : new ElementIterator(element, objectTag)) {
            ParseTracer.setSourcePosition(child);
            try {
                String name = attribute(child, "name");
                ObjectType objectType = schema.getObjectType(name);
                for (Element relElement : new ElementIterator(child, "relationship")) {
                    Relationship rel = loadRelationship(objectType, relElement);
                    objectType.addBelongsTo(rel);
                    rel.getForeignType().addHasMany(rel);
                }
                for (Element relElement : new ElementIterator(child, belongsToTag)) {
                    objectType.addBelongsTo(loadBelongsTo(objectType, relElement));
                }
            } catch (Exception e) {
                error(e);
            }
        }
        // Pass 3 must follow pass 2: each has-many reuses a belongs-to Relationship already stored
        // on the target model and registers it on that relationship's foreign type.
        for (Element child : new ElementIterator(element, objectTag)) {
            ParseTracer.setSourcePosition(child);
            try {
                String name = attribute(child, "name");
                ObjectType objectType = schema.getObjectType(name);
                for (Element relElement : new ElementIterator(child, hasManyTag)) {
                    Relationship rel = loadHasMany(objectType, relElement);
                    rel.getForeignType().addHasMany(rel);
                }
            } catch (Exception e) {
                error(e);
            }
        }
        // Pass 4 runs after the links exist because the recipient field is resolved as a
        // belongs-to name.
        for (Element child : new ElementIterator(element, objectTag)) {
            ParseTracer.setSourcePosition(child);
            try {
                String name = attribute(child, "name");
                ObjectType objectType = schema.getObjectType(name);
                for (Element notifyElement : new ElementIterator(child, "notify-user")) {
                    objectType.setNotificationConfiguration(loadNotificationConfiguration(notifyElement, objectType));
                }
            } catch (Exception e) {
                error(e);
            }
        }
        // Pass 5: loadIndex only records lists of field names on the type, so it depends on
        // nothing from the earlier passes but the type itself.
        for (Element child : new ElementIterator(element, objectTag)) {
            ParseTracer.setSourcePosition(child);
            try {
                String name = attribute(child, "name");
                ObjectType objectType = schema.getObjectType(name);
                for (Element indexElement : new ElementIterator(child, "index")) {
                    loadIndex(objectType, indexElement);
                }
            } catch (Exception e) {
                error(e);
            }
        }
        return schema;
    }

    public ObjectType loadObjectType(Element element) throws CodeError {
        String name = attribute(element, "name");
        String label = attribute(element, "label");
        ObjectType objectType = new ObjectType(name, label);
        // Fields come from children named by fieldTag; relationship, notify and index children are
        // skipped here and read by the later passes.
        for (Element child : new ElementIterator(element)) {
            if (child.getTagName().equals(fieldTag)) {
                objectType.addAttribute(loadVariable(child));
            } else if (child.getTagName().equals("display")) {
                // Under v3_1 the display format is the element's text; otherwise it is its format
                // attribute.
                if (v3_1) {
                    objectType.setDisplayFormat(child.getTextContent());
                } else {
                    objectType.setDisplayFormat(attribute(child, "format"));
                }
            }
        }
        return objectType;
    }

    public NotificationConfiguration loadNotificationConfiguration(Element element, ObjectType type) {
        // received-field must name a field and recipient-field a belongs-to relationship of this
        // same type; both are resolved on the type.
        FormatString body = FormatString.construct(attribute(element, "message"));
        String receivedField = attribute(element, "received-field");
        String userField = attribute(element, "recipient-field");
        return new NotificationConfiguration(type, body, type.getAttribute(receivedField), type.getBelongsTo(userField));
    }

    public Relationship loadRelationship (ObjectType objectType, Element element) throws CodeError {
        String relName = attribute(element, "name");
        String foreignTypeName = attribute(element, "foreign");
        // Defaults: for a model task with foreign="project" and no names, the link is called
        // project and the reverse side task_set.
        if (relName == null) relName = foreignTypeName;

        ObjectType otherType = schema.getObjectType(foreignTypeName);
        if (otherType == null) throw new UndefinedError(foreignTypeName);
        String foreignName = attribute(element, "foreign_name");
        if (foreignName == null) foreignName = objectType.getName() + "_set";
        return new Relationship(objectType, otherType, relName, foreignName);
    }

    public Relationship loadBelongsTo (ObjectType objectType, Element element) throws CodeError {
        String relName = attribute(element, "name");
        String foreignTypeName = attribute(element, relatedModelTag);
        if (relName == null) relName = foreignTypeName;
        ObjectType otherType = schema.getObjectType(foreignTypeName);
        if (otherType == null) throw new UndefinedError(foreignTypeName);
        // The reverse-side name stays null here and is set by loadHasMany when a matching has-many
        // is declared.
        return  new Relationship(objectType, otherType, relName, null);
    }

    /**
     * foreignType is the model declaring the has-many; the result is the child's stored belongs-to
     * Relationship, not a new object, so setting its foreign name changes the one the child holds.
     */
    public Relationship loadHasMany(ObjectType foreignType, Element element) throws CodeError {
        String foreignName = attribute(element, "name");
        String objectTypeName = attribute(element, relatedModelTag);
        ObjectType objectType = schema.getObjectType(objectTypeName);
        if (objectType == null) throw new UndefinedError(objectTypeName);
        Relationship rel = null;
        String inverseOf = attribute(element, inverseOfTag);
        if (inverseOf == null) {
            // Without inverse-of, the first belongs-to on the child whose foreign type equals this
            // model is taken, in the order getBelongsTo().values() yields; finding none is an
            // error.
            for (Relationship aRel : objectType.getBelongsTo().values()) {
                if (aRel.getForeignType().equals(foreignType)) {
                    rel = aRel;
                    break;
                }
            }
            if (rel == null) throw new CodeError("No inverse for " + foreignType.getName() + "." + foreignName);
        } else {
            // With inverse-of, the belongs-to is chosen by name and its foreign type is not
            // compared with foreignType.
            rel = objectType.getBelongsTo(inverseOf);
            if (rel == null) throw new UndefinedError(objectTypeName + "." + inverseOf);
        }
        rel.setForeignName(foreignName);
        return rel;
    }

    public void loadIndex(ObjectType type, Element element) throws CodeError {
        // Example: on="a,b" with no name gives index a_b over [a, b]; StringUtils.split drops
        // empty tokens, so "a,,b" gives the same list, but spaces around names are kept.
        String name = element.hasAttribute("name") ? element.getAttribute("name") : null;
        String fieldString = attribute(element, "on");
        // An index element without on is skipped with no error.
        if (fieldString != null) {
            List<String> fieldNames = Arrays.asList(StringUtils.split(fieldString, ','));
            if (name == null) {
                name = StringUtils.join(fieldNames, "_");
            }
            type.getIndexDefinitions().put(name, fieldNames);
        }
    }

    public Variable loadVariable(Element element) throws CodeError {
        Type type = loadType(element);
        String name = attribute(element, "name");
        String attrLabel = attribute(element, "label");
        return new Variable(name, type, attrLabel);
    }

    private static Integer getInteger(String value) {
        // Non-numeric text throws NumberFormatException, which is not a CodeError and is wrapped
        // by error() when it reaches loadSchema's catch.
        return value == null ? null : Integer.valueOf(value);
    }

    public Type loadType(Element element) throws CodeError {
        Type type;
        String typeName = attribute(element, "type");
        if (typeName == null) {
            throw new CodeError("type is not defined");
        }
        if (v3) {
            String subType = null;
            // In the hyphenated formats a type may carry a subtype after the first colon:
            // "query:task" splits into query and task.
            int colon = typeName.indexOf(':');
            if (colon >= 0) {
                subType = typeName.substring(colon + 1);
                typeName = typeName.substring(0, colon);
            }
            if (typeName.equals("query")) {
                // The subtype names the queried model, which must already be in the schema.
                ObjectType queryType = schema.getObjectType(subType);
                if (queryType == null) throw new UndefinedError(subType);
                type = QueryType.from(queryType);
            } else if (typeName.equals("single-choice-integer")) {
                SingleChoiceIntegerType choiceIntegerType = new SingleChoiceIntegerType();
                type = choiceIntegerType;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    // An option with a key must parse as an int, and a bad key becomes a CodeError
                    // keeping the cause; an option without a key falls back to the one-argument
                    // addOption.
                    if (valueText != null) {
                        try {
                            int value = Integer.parseInt(valueText);
                            choiceIntegerType.addOption(value, optionText);
                        } catch (NumberFormatException e) {
                            throw new CodeError("Invalid option value: " + valueText, e);
                        }
                    } else {
                        choiceIntegerType.addOption(optionText);
                    }
                }
            } else if (typeName.equals("single-choice")) {
                SingleChoiceStringType choiceStringType = new SingleChoiceStringType();
                type = choiceStringType;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    // String-valued choices have no fallback, so every option needs a key.
                    if (valueText == null) {
                        throw new CodeError("Option value is required");
                    }
                    choiceStringType.addOption(valueText, optionText);
                }
            } else if (typeName.equals("boolean")) {
                SingleChoiceBooleanType booleanType = new SingleChoiceBooleanType();
                type = booleanType;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    // Keys must be exactly true or false; any other value, including a missing
                    // one, is an error.
                    if (valueText != null && valueText.equals("true")) {
                        booleanType.addOption(true, optionText);
                    } else if (valueText != null && valueText.equals("false")) {
                        booleanType.addOption(false, optionText);
                    } else {
                        throw new CodeError("Option value is required");
                    }
                }
                // With no options listed, the default labels No and Yes are added, false first.
                if (booleanType.getOptions().size() == 0) {
                    booleanType.addOption(false, "No");
                    booleanType.addOption(true, "Yes");
                }
            } else if (typeName.equals("multiple-choice-integer")) {
                MultipleChoiceIntegerType multiChoiceIntegerType = new MultipleChoiceIntegerType();
                type = multiChoiceIntegerType;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    if (valueText != null) {
                        try {
                            int value = Integer.parseInt(valueText);
                            multiChoiceIntegerType.addOption(value, optionText);
                        } catch (NumberFormatException e) {
                            throw new CodeError("Invalid option value: " + valueText, e);
                        }
                    } else {
                        multiChoiceIntegerType.addOption(optionText);
                    }
                }
            } else if (typeName.equals("multiple-choice")) {
                MultipleChoiceStringType multiChoiceStringType = new MultipleChoiceStringType();
                type = multiChoiceStringType;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    if (valueText == null) {
                        throw new CodeError("Option value is required");
                    }
                    multiChoiceStringType.addOption(valueText, optionText);
                }
            } else if (typeName.equals("attachment")) {
                // media is passed as given and is null when the attribute is absent.
                type = new AttachmentType(attribute(element, "media"));
            } else if (typeName.equals("integer")) {
                // Each bound is optional; an absent one reaches IntegerType.get as null.
                Integer minValue = getInteger(attribute(element, "minValue"));
                Integer maxValue = getInteger(attribute(element, "maxValue"));
                type = IntegerType.get(minValue, maxValue);
            } else if (typeName.equals("text")) {
                type = StringType.withSubtype(subType);
            } else {
                // Any other name, such as photo, signature, a primitive or a model, is resolved by
                // loadType(String).
                type = loadType(typeName);
            }
        } else {
            Type result;
            if (typeName.equals("enum")) {
                SingleChoiceIntegerType enumType = new SingleChoiceIntegerType();
                // Underscore-format enums take only option text; values come from the one-argument
                // addOption.
                for (Element optionElement : new ElementIterator(element, "option")) {
                    enumType.addOption(optionElement.getTextContent());
                }
                result = enumType;
            } else if (typeName.equals("enum_set")) {
                MultipleChoiceIntegerType enumSetType = new MultipleChoiceIntegerType();
                for (Element optionElement : new ElementIterator(element, "option")) {
                    enumSetType.addOption(optionElement.getTextContent());
                }
                result = enumSetType;
            } else if (typeName.equals("attachment")) {
                result = new AttachmentType(attribute(element, "media"));
            } else if (typeName.equals("int")) {
                Integer minValue = getInteger(attribute(element, "minValue"));
                Integer maxValue = getInteger(attribute(element, "maxValue"));
                // int and string return here directly, so the array flag below is never applied to
                // them.
                return IntegerType.get(minValue, maxValue);
            } else if (typeName.equals("string")) {
                return StringType.withSpec(attribute(element, "spec"));
            } else {
                result = loadType(typeName);
            }
            String isArray = attribute(element, "array");
            // array="true" turns a model type into a query over that model; on any non-model type
            // the flag is ignored.
            type = (isArray != null && isArray.equals("true") && result instanceof ObjectType) ? QueryType.from((ObjectType)result) : result;
        }
        return type;
    }
    
    public Type loadType(String name) throws CodeError {
        if (v3) {
            // photo and signature map to attachments with fixed media types and are checked before
            // the primitive tables.
            if (name.equals("photo")) {
                return new AttachmentType("image/jpeg");
            }
            if (name.equals("signature")) {
                return new AttachmentType("image/svg+xml");
            }
            // Each format has its own primitive table, and a name found there wins over a model of
            // the same name.
            if (v3_1) {
                Type type = Primitive.getType(name);
                if (type != null) return type;
            } else {
                Type type = Primitive.getType3_0(name);
                if (type != null) return type;
            }
        } else {
            Type type = Primitive.getTypeOld(name);
            if (type != null) return type;
        }
        // Only names that no primitive table knows are looked up as models, which must already be
        // in the schema.
        ObjectType type = schema.getObjectType(name);
        if (type == null) throw new UndefinedError(name);
        return type;
    }

    static String attribute(Element element, String name) {
        // DOM getAttribute returns an empty string for an absent attribute; mapping that case to
        // null lets callers tell a missing attribute from an empty one.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

}
