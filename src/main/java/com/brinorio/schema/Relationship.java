package com.brinorio.schema;

/**
 * A belongs-to link: objectType belongs to foreignType through name, and foreignType has many
 * objectType through foreignName (null until a has-many names it).
 */
public class Relationship {
    private ObjectType objectType;
    private ObjectType foreignType;
    private String name;
    private String foreignName;

    public Relationship(ObjectType objectType, ObjectType foreignType, String name, String foreignName) {
        this.objectType = objectType;
        this.foreignType = foreignType;
        this.name = name;
        this.foreignName = foreignName;
    }

    public String getName() {
        return name;
    }

    public String getForeignName() {
        return foreignName;
    }

    public void setForeignName(String foreignName) {
        this.foreignName = foreignName;
    }

    /**
     * The type that holds the belongs-to.
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * The type that is pointed at.
     */
    public ObjectType getForeignType() {
        return foreignType;
    }
}
