/*
 * Exposes one data Item to Rhino scripts as a sealed JavaScript object. The constructor enters a
 * Rhino Context and defines properties in four passes: the fixed methods and id, then a
 * getter/setter property for each schema attribute, each belongs-to relationship (plus a read-only
 * "<name>_id"), and each has-many relationship. It then blocks further extension. Every accessor
 * is an inner function object that reads or writes the wrapped item directly. Belongs-to reads and
 * writes switch between plain property assignment and a callable accessor, according to the
 * script's JourneyApiAdapter useNewRelationships flag.
 */
package com.brinorio.rhino;

import com.brinorio.TypeConversionException;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.log.Logger;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class ItemAdapter extends StrictSealedObject {

    private static final Logger log = Logger.get("ItemAdapter");

    /**
     * The wrapped item; every inner function below reads and writes through this one reference.
     */
    private Item item;

    public ItemAdapter(Scriptable parentScope, Item item) {
        super(parentScope);

        this.item = item;

        // Context.enter binds a Rhino context to the current thread; the finally pairs it with
        // exit so the pairing holds even when a setup step throws.
        Context rhinoContext = Context.enter();
        try {
            // Order matters: each later pass skips names already defined, so the fixed methods and
            // id win over a schema attribute or relationship of the same name, and attributes win
            // over relationships.
            setupMethods(rhinoContext);
            setupAttributes(rhinoContext);
            setupBelongsTo(rhinoContext);
            setupHasMany(rhinoContext);

            // Called only after every property exists; from then on scripts cannot add new
            // properties to this object.
            super.preventExtensions();
        } finally {
            Context.exit();
        }

    }

    private void setupMethods(Context rhinoContext) {
        Environment.defineHiddenConstant(rhinoContext, this, "save", save);
        Environment.defineHiddenConstant(rhinoContext, this, "destroy", destroy);
        Environment.defineHiddenConstant(rhinoContext, this, "toString", toString);
        Environment.defineHiddenConstant(rhinoContext, this, "set_all", setAll);
        Environment.defineHiddenConstant(rhinoContext, this, "setAll", setAll);
        Environment.defineHiddenConstant(rhinoContext, this, "reload", reload);

        // toJSON exists but holds undefined, and JSON.stringify only calls toJSON when it is a
        // function.
        Environment.defineHiddenConstant(rhinoContext, this, "toJSON", Context.getUndefinedValue());

        // id is a getter-only property: each read returns the item's current id as a string, or
        // null while the item has none.
        Environment.defineProperty(rhinoContext, this, "id", new StandardFunction() {
            @Override
            public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                UUID id = item.getId();
                return id == null ? null : id.toString();
            }
        }, null, false, false);
    }

    private void setupAttributes(Context rhinoContext) {
        Map<String, Variable> attributes = item.getType().getAttributes();
        for (String name : attributes.keySet()) {
            if (!ScriptableObject.hasProperty(this, name)) {
                Environment.defineProperty(rhinoContext, this, name, new AttributeGetter(name), new AttributeSetter(name), false, true);
            }
        }
    }

    private void setupBelongsTo(Context rhinoContext) {
        Map<String, Relationship> belongsTo = item.getType().getBelongsTo();
        for (String name : belongsTo.keySet()) {
            if (!ScriptableObject.hasProperty(this, name)) {
                Environment.defineProperty(rhinoContext, this, name, new BelongsToGetter(name), new BelongsToSetter(name), false, false);
            }

            // For a relationship "owner" this defines "owner_id", a read-only property returning
            // the related item's id string or null.
            String idName = name + "_id";
            if (!ScriptableObject.hasProperty(this, idName)) {
                Environment.defineProperty(rhinoContext, this, idName, new BelongsToIdGetter(name), null, false, false);
            }
        }
    }

    private void setupHasMany(Context rhinoContext) {
        Map<String, Relationship> hasMany = item.getType().getHasMany();
        for (String name : hasMany.keySet()) {
            if (!ScriptableObject.hasProperty(this, name)) {
                Environment.defineProperty(rhinoContext, this, name, new HasManyGetter(name), null, false, false);
            }
        }
    }

    /**
     * Null-preserving factory: a missing item maps to JavaScript null instead of an adapter around
     * null.
     */
    public static ItemAdapter from(Scriptable parentScope, Item item) {
        return item == null ? null : new ItemAdapter(parentScope, item);
    }

    /**
     * Indexed deletes from script are ignored.
     */
    @Override
    public void delete(int index) {
        // Can't change
    }

    @Override
    public String getClassName() {
        // The script-visible class name is the item's type name rather than a fixed string.
        return item.getTypeName();
    }

    private final BaseFunction save = new StandardFunction("save") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // These script methods ignore their arguments and this value and act on the item
            // captured by this adapter, returning null to the script.
            item.save();
            return null;
        }
    };

    private final BaseFunction reload = new StandardFunction("reload") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            item.reload();
            return null;
        }
    };

    private final BaseFunction toString = new StandardFunction("toString") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            return item.getDisplay();
        }
    };

    private final BaseFunction destroy = new StandardFunction("destroy") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            item.delete();
            return null;
        }
    };

    private final BaseFunction setAll = new StandardFunction("setAll") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Only a first argument that is a script object is used; anything else, or no
            // argument, makes setAll a no-op returning null.
            if (args.length > 0 && args[0] instanceof Scriptable) {
                Scriptable struct = (Scriptable) args[0];
                for (Object idObj : struct.getIds()) {
                    // Only string keys are copied; numeric index keys of an array-like argument
                    // are skipped.
                    if (idObj instanceof String) {
                        String id = (String) idObj;
                        Object value = struct.get(id, thisObj);
                        // Example: {title: "x", owner: other, extra: 1} sets title through this
                        // object's own put, sets the owner relationship and silently drops extra;
                        // has-many names are dropped too.
                        if (item.getType().hasAttribute(id)) {
                            ItemAdapter.this.put(id, thisObj, value);
                        } else if (item.getType().hasBelongsTo(id)) {
                            // Relationships go straight to setRelationship, bypassing
                            // BelongsToSetter, so setAll works whichever relationship mode is
                            // active.
                            setRelationship(id, value);
                        }
                    }
                }
            }
            return null;
        }
    };

    /**
     * Getter behind one attribute property; the attribute name is fixed at construction.
     */
    private class AttributeGetter extends StandardFunction {

        private String name;

        private AttributeGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            return getAttribute(name);
        }
    }

    private class AttributeSetter extends StandardFunction {

        private String name;

        private AttributeSetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // The attribute's schema type drives the JavaScript-to-Java conversion of the assigned
            // value.
            Type type = item.getType().getAttributeType(name);
            Object value = Environment.jsToJava(type, args[0]);
            try {
                item.set(name, value);
            } catch (TypeConversionException e) {
                throw new WrappedException(e);
            }
            return null;
        }
    }

    private class BelongsToGetter extends StandardFunction {

        private String name;
        /**
         * Built once per getter, so every read in new-relationship mode yields the same function
         * object.
         */
        private BaseFunction accessor;

        private BelongsToGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
            this.accessor = new BelongsToAccessor(name);
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // New mode: item.owner is a function, where item.owner() reads and item.owner(x)
            // writes. Old mode: item.owner is the related item wrapped, or null.
            return JourneyApiAdapter.get(scope).useNewRelationships() ? accessor : ItemAdapter.from(scope, item.getBelongsTo(name));
        }
    }

    private class BelongsToSetter extends StandardFunction {

        private String name;

        private BelongsToSetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (JourneyApiAdapter.get(scope).useNewRelationships()) {
                // In new mode plain assignment throws, with a message pointing to the call form.
                throw new WrappedException(new IllegalArgumentException("Use ." + name + "(value) to set a relationship instead of ." + name + " = value"));
            }

            setRelationship(name, args[0]);
            return null;
        }
    }

    private class BelongsToIdGetter extends StandardFunction {

        private String name;

        private BelongsToIdGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            UUID id = item.getBelongsToId(name);
            return id == null ? null : id.toString();
        }
    }

    /**
     * Precondition: value is null, which clears the link, or an ItemAdapter; any other object
     * fails the cast with ClassCastException.
     */
    private void setRelationship(String name, Object value) {
        if (value == null) {
            item.setBelongsTo(name, null);
        } else {
            item.setBelongsTo(name, ((ItemAdapter) value).getItem());
        }
    }

    private class HasManyGetter extends StandardFunction {

        private String name;

        private HasManyGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Each read asks the item again and wraps the result; nothing is cached here.
            return Environment.wrapQuery(scope, item.getHasMany(name));
        }
    }

    private class BelongsToAccessor extends StandardFunction {

        private String relationshipName;

        private BelongsToAccessor(String relationshipName) {
            super(relationshipName);
            this.relationshipName = relationshipName;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // No arguments reads; any positive argument count writes, using only the first
            // argument.
            if (args.length == 0) {
                return ItemAdapter.from(scope, item.getBelongsTo(relationshipName));
            } else {
                setRelationship(relationshipName, args[0]);
                return null;
            }
        }

    }

    public Item getItem() {
        return item;
    }

    private Object getAttribute(String name) {
        Type type = item.getType().getAttributeType(name);
        // A name that is not an attribute of the type reads as undefined rather than null.
        if (type == null) {
            return Context.getUndefinedValue();
        } else {
            return Environment.javaToJs(getParentScope(), type, item.get(name));
        }
    }

    @Override
    public Object[] getAllIds() {
        Map<String, Variable> attributes = item.getType().getAttributes();
        Map<String, Relationship> belongsTo = item.getType().getBelongsTo();
        Map<String, Relationship> hasMany = item.getType().getHasMany();
        List<Object> result = new ArrayList<Object>();
        result.addAll(Arrays.asList(new String[] {"id", "save", "toString", "destroy", "setAll", "toJSON"}));
        for (Variable attribute : attributes.values()) {
            result.add(attribute.getName());
        }
        for (String relationshipName : belongsTo.keySet()) {
            result.add(relationshipName);
        }

        for (String relationshipName : hasMany.keySet()) {
            result.add(relationshipName);
        }
        return result.toArray();
    }

    @Override
    public String toString() {
        // Java-side string matches the script toString method: the item's display text.
        return item.getDisplay();
    }
}
