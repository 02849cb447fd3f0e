/*
 * Identifies a stored object by type name and id, optionally qualified by a database name. The
 * Item constructor takes all three from the item, using null when the item has no database. equals
 * and hashCode include the database, so a reference without one never equals a reference with one.
 */
package com.brinorio.data;

import com.brinorio.UUID;

public class ObjectReference {

    private String type;
    private UUID id;
    private String database;

    public ObjectReference(Item item) {
        this(item.getDatabase() == null ? null : item.getDatabase().getName(), item.getTypeName(), item.getId());
    }

    public ObjectReference(String database, String type, UUID id) {
        this.database = database;
        this.type = type;
        this.id = id;
    }

    public ObjectReference(String type, UUID id) {
        this.type = type;
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDatabase() {
        return database;
    }

    @Override
    public String toString() {
        // The database part is omitted when none is set.
        return database == null ? "ObjectReference{" + 
                "id=" + id + 
                ", type='" + type + "'}"
                : "ObjectReference{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", database='" + database + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectReference that = (ObjectReference) o;

        if (database != null ? !database.equals(that.database) : that.database != null) return false;
        // id and type must not be null; a null in either throws NullPointerException here and in
        // hashCode.
        return id.equals(that.id) && type.equals(that.type);

    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (database != null ? database.hashCode() : 0);
        return result;
    }
}
