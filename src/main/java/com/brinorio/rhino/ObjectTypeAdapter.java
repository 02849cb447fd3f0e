/*
 * Gives scripts the entry points for one object type of the store: querying, creating and
 * single-item lookup. Queries start from all items of the type and filter with an expression built
 * from the script arguments. They return a QueryAdapter or a single ItemAdapter, and several
 * property names alias the same function objects. Exceptions from building or running a query are
 * rethrown as WrappedException so they reach the script.
 */
package com.brinorio.rhino;

import com.brinorio.UUID;
import com.brinorio.data.DataSet;
import com.brinorio.data.Database;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.query.BoundExpression;
import com.brinorio.schema.ObjectType;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class ObjectTypeAdapter extends ScriptableObject {

    private ObjectType type;
    private Database store;

    public ObjectTypeAdapter(Scriptable parentScope, ObjectStoreAdapter store, ObjectType type) {
        super(parentScope, null);
        this.type = type;
        this.store = store.getStore();
        // "all" and "where" share one function, so all() is where() with no arguments.
        super.defineProperty("all", where, 0);
        super.defineProperty("where", where, 0);
        super.defineProperty("create", create, 0);
        super.defineProperty("find_one", first, 0);
        super.defineProperty("get", first, 0);
        super.defineProperty("first", first, 0);
        super.defineProperty("toString", Environment.TOSTRING, 0);
    }

    private final BaseFunction where = new StandardFunction("where") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                Query query = store.getAll(type.getName());
                BoundExpression expression = Environment.expressionFromArgs(type, args);
                return new QueryAdapter(scope, query.filter(expression));
            } catch (Exception e) {
                throw new WrappedException(e);
            }
        }
    };

    private final BaseFunction create = new StandardFunction("create") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            Item item = new Item(store, type);
            ItemAdapter itemAdapter = new ItemAdapter(scope, item);
            if (args.length >= 1) {
                // Fields go through the adapter's set_all, so create(fields) applies the same
                // attribute and relationship rules as setAll; nothing here saves the item.
                BaseFunction setAll = (BaseFunction) itemAdapter.get("set_all", itemAdapter);
                setAll.call(context, scope, itemAdapter, new Object[]{args[0]});
            }
            return itemAdapter;
        }
    };

    private final BaseFunction first = new StandardFunction("first") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                // A single string argument is read as an id and parsed with UUID.from; any other
                // arguments form a filter, and only the first match is fetched via limit(1).
                if (args.length == 1 && args[0] instanceof String) {
                    String id = (String) args[0];
                    Item item = store.get(type.getName(), UUID.from(id));
                    return item == null ? null : new ItemAdapter(scope, item);
                } else {
                    BoundExpression expression = Environment.expressionFromArgs(type, args);
                    DataSet dataSet = store.getAll(type.getName()).filter(expression).limit(1).execute();
                    // Both branches return null, not undefined, when nothing matches.
                    return dataSet.isEmpty() ? null : new ItemAdapter(scope, dataSet.get(0));
                }
            } catch (Exception e) {
                throw new WrappedException(e);
            }
        }
    };

    @Override
    public String getClassName() {
        return "ObjectType";
    }

    public String toString() {
        return "[ObjectType " + type.getName() + "]";
    }

}
