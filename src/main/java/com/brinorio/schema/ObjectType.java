package com.brinorio.schema;

import com.brinorio.data.Database;
import com.brinorio.data.Item;
import com.brinorio.data.NotificationConfiguration;
import com.brinorio.data.ObjectData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model of the schema: its declared fields, its belongs-to and has-many relationships, its
 * display format and its index definitions. Values of this type are Items.
 */
public class ObjectType extends Type<Item> {
    private String name;
    private Map<String, Variable> attributes = new LinkedHashMap<String, Variable>();
    private Map<String, Relationship> belongsTo = new LinkedHashMap<String, Relationship>();
    private Map<String, Relationship> hasMany = new LinkedHashMap<String, Relationship>();
    private Map<String, List<String>> indexDefinitions = new LinkedHashMap<String, List<String>>();
    private String displayFormat;
    private NotificationConfiguration notificationConfiguration;

    public ObjectType(String name, String label) {
        super(Item.class);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addAttribute(Variable attribute) {
        attributes.put(attribute.getName(), attribute);
    }

    /**
     * The declared fields only, in the order they were added.
     */
    public Map<String, Variable> getAttributes() {
        return attributes;
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /**
     * A declared field, else a belongs-to (typed by the foreign type), its read-only "x_id"
     * (the related id as text), or a read-only has-many (a query). Null for any other name.
     */
    @Override
    public Variable getAttribute(String key) {
        Variable attribute = attributes.get(key);
        if (attribute == null && key != null) {
            if (belongsTo.containsKey(key)) {
                Relationship rel = belongsTo.get(key);
                attribute = new Variable(key, rel.getForeignType(), true, rel);
            } else if (key.endsWith("_id") && belongsTo.containsKey(key.substring(0, key.length() - 3))) {
                attribute = new Variable(key, StringType.get(), false, belongsTo.get(key.substring(0, key.length() - 3)));
            } else if (hasMany.containsKey(key)) {
                attribute = new Variable(key, QueryType.from(hasMany.get(key).getObjectType()), false);
            }
        }
        return attribute;
    }

    public Type getAttributeType(String name) {
        Variable attribute = getAttribute(name);
        return attribute == null ? null : attribute.getType();
    }

    public void addBelongsTo(Relationship relationship) {
        belongsTo.put(relationship.getName(), relationship);
    }

    public boolean hasBelongsTo(String name) {
        return belongsTo.containsKey(name);
    }

    public Relationship getBelongsTo(String name) {
        return belongsTo.get(name);
    }

    public Map<String, Relationship> getBelongsTo() {
        return belongsTo;
    }

    /**
     * Keyed by the relationship's foreign name.
     */
    public void addHasMany(Relationship relationship) {
        hasMany.put(relationship.getForeignName(), relationship);
    }

    public Relationship getHasMany(String name) {
        return hasMany.get(name);
    }

    public Map<String, Relationship> getHasMany() {
        return hasMany;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    /**
     * Never null: a type without a display format displays as "".
     */
    public String getDisplayFormat() {
        return displayFormat == null ? "" : displayFormat;
    }

    /**
     * The schema sets no default order, so queries of every type start unsorted.
     */
    public String getSortAttribute() {
        return null;
    }

    /**
     * Index name to the field names it is on, filled by the schema parser.
     */
    public Map<String, List<String>> getIndexDefinitions() {
        return indexDefinitions;
    }

    public NotificationConfiguration getNotificationConfiguration() {
        return notificationConfiguration;
    }

    public void setNotificationConfiguration(NotificationConfiguration notificationConfiguration) {
        this.notificationConfiguration = notificationConfiguration;
    }

    /**
     * The Item for a stored object of this type.
     */
    public Item fromData(Database database, ObjectData data) {
        Item item = new Item(database, data.getId(), this, data.getUpdateId(), data.getHash());
        item.updateFromData(data);
        return item;
    }

    @Override
    protected String valueToString(Item value, String format) {
        return value.getDisplay();
    }

    /**
     * An object is written as its id.
     */
    @Override
    protected Object asJSONImplementation(Item value) {
        return value.getId().toString();
    }

    @Override
    protected Item fromJSONImplementation(Object value) {
        // An id alone cannot be turned back into an Item without a database, so Type.fromJSON
        // yields null.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return name;
    }
}
