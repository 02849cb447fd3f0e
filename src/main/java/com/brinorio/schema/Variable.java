/*
 * Describes one named field of a schema object: its Type, an optional label, whether it is
 * writable, and the relationship it belongs to, if any. It validates values by delegating to its
 * type. It converts to and from a small JSON map that holds only the name, the type name and the
 * relationship name, so labels, writability and choice options do not pass through that map.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Variable {
    private String name;
    private Type type;
    private String label;
    private boolean writable = true;
    private Relationship belongsToRelationship;

    public Variable(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public Variable(String name, Type type, String label) {
        this.name = name;
        this.type = type;
        this.label = label;
    }

    public Variable(String name, Type type, boolean writable) {
        this.name = name;
        this.type = type;
        this.writable = writable;
    }

    public Variable(String name, Type type, boolean writable, Relationship belongsTo) {
        this.name = name;
        this.type = type;
        this.writable = writable;
        this.belongsToRelationship = belongsTo;
    }

    public String getName() {
        return name;
    }

    public String getIdName() {
        // For a variable "customer" the id name is "customer_id".
        return name + "_id";
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isRelationship() {
        // A relationship variable needs a belongsTo relationship and either no type or an
        // ObjectType; the same relationship with a StringType makes it a relationship id instead.
        return belongsToRelationship != null && (type == null || type instanceof ObjectType);
    }

    public boolean isRelationshipId() {
        return belongsToRelationship != null && type instanceof StringType;
    }

    public Relationship getBelongsTo() {
        return belongsToRelationship;
    }

    public boolean isQuery() {
        return type instanceof QueryType;
    }

    public List<ValidationError> validate(Object value) {
        List<ValidationError> errors;
        // Null skips type validation and returns an immutable empty list; other values get a new
        // list copied from the type's result.
        if (value == null) {
            errors = Collections.emptyList();
        } else {
            errors = new ArrayList<ValidationError>();
            errors.addAll(type.validate(value));
        }
        return errors;
    }

    public Map<String, Object> asJSON() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("name", name);
        if (type != null)
            data.put("type", type.getName());
        if (belongsToRelationship != null)
            data.put("relationship", belongsToRelationship.getName());
        return data;
    }

    public static Variable fromJSON(Map<String, Object> data) {
        String name = (String) data.get("name");
        String typeName = (String) data.get("type");
        Variable variable;
        // A relationship is used only when no type is given; the Relationship is built from the
        // stored name alone with its other arguments null, and the variable is writable.
        if (typeName == null && data.containsKey("relationship")) {
            variable = new Variable(name, null, true, new Relationship(null, null, (String) data.get("relationship"), null));
        } else if (typeName == null) {
            variable = new Variable(name, null);
        } else {
            Type type;
            if (typeName.equals("boolean")) {
                type = new SingleChoiceBooleanType();
            } else if (typeName.equals("single-choice")) {
                type = new SingleChoiceStringType();
            } else if (typeName.equals("single-choice-integer")) {
                type = new SingleChoiceIntegerType();
            } else if (typeName.equals("multiple-choice")) {
                type = new MultipleChoiceStringType();
            } else if (typeName.equals("multiple-choice-integer")) {
                type = new MultipleChoiceIntegerType();
            } else {
                // Names other than the five choice types go to Primitive.getType, so "text" gives
                // the shared STRING instance whatever format was written, and "date" gives
                // DATE_DAY.
                type = Primitive.getType(typeName);
            }
            variable = new Variable(name, type);
        }
        return variable;
    }
}
