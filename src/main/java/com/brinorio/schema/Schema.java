package com.brinorio.schema;

import com.brinorio.CodeError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schema {

    /**
     * Keyed by type name. Adding a type whose name already exists replaces the earlier one.
     */
    private Map<String, ObjectType> objectTypes = new HashMap<String, ObjectType>();
    private List<CodeError> errors = new ArrayList<CodeError>();
    private boolean autoIndexing = false;

    public Schema() {
    }

    public ObjectType getObjectType(String name) {
        return name == null ? null : objectTypes.get(name);
    }

    public void addObjectType(ObjectType type) {
        objectTypes.put(type.getName(), type);
    }

    /**
     * Returns the names of all the object types in the schema.
     *
     * @return An array of the names of all the object types in the schema.
     *         If the schema does not contain any object types this array will
     *         be empty.
     */
    public String[] getObjectTypes() {
        // Order follows HashMap iteration, not the order in which types were added.
        return objectTypes.keySet().toArray(new String[objectTypes.size()]);
    }

    public List<CodeError> getErrors() {
        // Returns the internal list, so changes made by callers are seen by the schema.
        return errors;
    }

    public boolean isAutoIndexing() {
        return autoIndexing;
    }

    public void setAutoIndexing(boolean autoIndexing) {
        this.autoIndexing = autoIndexing;
    }

}
