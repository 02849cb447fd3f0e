/*
 * Publishes a Database to scripts as a "Store" object. It has one property for each schema object
 * type, holding an ObjectTypeAdapter, plus a "types" array of type names and toString.
 */
package com.brinorio.rhino;

import com.brinorio.data.Database;
import com.brinorio.schema.Schema;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ObjectStoreAdapter extends ScriptableObject {

    private Database store;
    private Schema schema;

    public ObjectStoreAdapter(Scriptable parentScope, Database store) {
        super(parentScope, null);
        this.store = store;

        this.schema = store.getSchema();

        for (String type : schema.getObjectTypes()) {
            // Attribute flags of 0 set nothing, so these properties stay writable, enumerable and
            // deletable.
            super.defineProperty(type, new ObjectTypeAdapter(parentScope, this, schema.getObjectType(type)), 0);
        }
        super.defineProperty("types", new JavascriptArray(schema.getObjectTypes()), 0);
        super.defineProperty("toString", Environment.TOSTRING, 0);
    }

    public Database getStore() {
        return store;
    }

    @Override
    public String getClassName() {
        return "Store";
    }

    public String toString() {
        return "[object Store]";
    }
}
