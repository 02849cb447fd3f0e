/*
 * Wraps a Query as a read-only, array-like script object. Chained methods such as where, orderBy,
 * limit and skip each return a new QueryAdapter over a derived query and leave this one unchanged.
 * Terminal methods execute the query and wrap each Item in an ItemAdapter. Named members are
 * resolved by the get and has overrides rather than stored properties, and put and delete calls
 * are ignored. Indexed reads and length call query.execute on every access; reload invalidates the
 * query.
 */
package com.brinorio.rhino;

import com.brinorio.data.DataSet;
import com.brinorio.data.Explanation;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.indexing.IndexRange;
import com.brinorio.query.BoundExpression;

import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class QueryAdapter extends ScriptableObject {

    private Query query;

    public QueryAdapter(Scriptable parentScope, Query query) {
        super(parentScope, null);
        this.query = query;
    }

    /**
     * Copies values into a native JavaScript array by exposing them as __fakeArray in the scope
     * and running a short script whose last expression, __realArray, is the result; both names
     * stay defined in that scope and each call overwrites them.
     */
    private static Object toJsArray(Context rhinoContext, Scriptable scope, Object[] values) {
        putProperty(scope, "__fakeArray", new JavascriptArray(values));

        String toRealArray = "var __realArray=[]; for (var k=0; k<__fakeArray.length; k++) __realArray[k]=__fakeArray[k]; __realArray";
        return rhinoContext.evaluateString(scope, toRealArray, "<toArray>", 1, null);
    }

    public DataSet getDataSet() {
        return query.execute();
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public Object get(int index, Scriptable start) {
        DataSet dataSet = getDataSet();
        // Out-of-range indexes, including negative ones, read as undefined; for example index 3 of
        // a two-item set.
        return index >= 0 && index < dataSet.size() ? new ItemAdapter(getParentScope(), dataSet.get(index)) : Context.getUndefinedValue();
    }

    @Override
    public boolean has(int index, Scriptable start) {
        DataSet dataSet = getDataSet();
        // Agrees with get(int), so an "i in query" check matches what indexing returns.
        return index >= 0 && index < dataSet.size();
    }

    @Override
    public void delete(int index) {
        // Can't change
    }

    private final BaseFunction orderBy = new StandardFunction("orderBy") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Only a string first argument enables named sorting, and then every argument is cast
            // to String; with no arguments, or a non-string first argument, sort() is called with
            // no names.
            if (args.length > 0 && args[0] instanceof String) {
                String[] names = new String[args.length];
                for (int i = 0; i < args.length; ++i) {
                    names[i] = (String) args[i];
                }

                return new QueryAdapter(scope, query.sort(names));
            } else {
                return new QueryAdapter(scope, query.sort());
            }
        }
    };
    private final BaseFunction reload = new StandardFunction("reload") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Calls the outer reload, which invalidates the query, and returns null to the script.
            reload();
            return null;
        }
    };
    private final BaseFunction where = new StandardFunction("where") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                BoundExpression expression = Environment.expressionFromArgs(query.getType(), args);
                return new QueryAdapter(scope, query.filter(expression));
            } catch (Exception e) {
                throw new WrappedException(e);
            }
        }
    };

    private final BaseFunction explain = new StandardFunction("explain") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Executes the query to obtain its explanation, so calling explain runs the query.
            Explanation explanation = query.execute().getExplanation();
            NativeObject obj = new NativeObject();
            obj.put("type", obj, explanation.getType());
            obj.put("results", obj, explanation.getReturned());
            obj.put("scanned", obj, explanation.getScanned());
            // Integer division by one million drops the remainder, for example 2,500,000 becomes
            // 2.
            obj.put("duration", obj, explanation.getDuration() / 1000000L);
            List<IndexRange> indexRanges = explanation.getRanges();
            // "ranges" is added only when the explanation has index ranges, each rendered through
            // toString.
            if (indexRanges != null) {
                Object[] rangeText = new Object[indexRanges.size()];
                for (int k = 0; k < indexRanges.size(); k++) {
                    rangeText[k] = indexRanges.get(k).toString();
                }
                obj.put("ranges", obj, toJsArray(context, scope, rangeText));
            }
            return obj;
        }
    };

    private final BaseFunction toArray = new StandardFunction("toArray") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // With the flag off, toArray and fetch return the query adapter itself, which is
            // already array-like through length and index access.
            if (JourneyApiAdapter.get(scope).toArrayReturnsArray()) {
                DataSet set = getDataSet();
                Object[] array = new Object[set.size()];
                Scriptable parentScope = QueryAdapter.this.getParentScope();
                for (int k = 0; k < set.size(); k++) {
                    // Items are wrapped with this adapter's parent scope, not the calling scope.
                    array[k] = new ItemAdapter(parentScope, set.get(k));
                }
                return toJsArray(context, parentScope, array);
            } else {
                return thisObj;
            }
        }
    };

    private final BaseFunction destroyAll = new StandardFunction("destroyAll") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Deletes each item of the executed result one by one and returns null.
            for (Item item : getDataSet()) {
                item.delete();
            }
            return null;
        }
    };
    private final BaseFunction count = new StandardFunction("count") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // count asks the query for its size directly, while length executes it and measures
            // the data set.
            return query.size();
        }
    };

    private final BaseFunction first = new StandardFunction("first") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                Query useQuery = query;
                // Arguments, if any, add a filter before limit(1); with none, the first item of
                // the current query is returned, or null when it is empty.
                if (args.length > 0) {
                    BoundExpression expression = Environment.expressionFromArgs(query.getType(), args);
                    useQuery = query.filter(expression);
                }
                DataSet dataSet = useQuery.limit(1).execute();
                return dataSet.size() > 0 ? new ItemAdapter(scope, dataSet.get(0)) : null;
            } catch (Exception e) {
                throw new WrappedException(e);
            }
        }
    };

    private final BaseFunction forEach = new StandardFunction("forEach") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Only BaseFunction instances are accepted; anything else throws a script error before
            // any item is read.
            if (args.length < 1 || !(args[0] instanceof BaseFunction)) {
                throw new WrappedException(new IllegalArgumentException("Function expected as an argument"));
            }
            BaseFunction callback = (BaseFunction) args[0];

            Scriptable parentScope = QueryAdapter.this.getParentScope();
            for (Item item : getDataSet()) {
                // The callback gets a null this and one argument, a fresh ItemAdapter; its return
                // value is ignored.
                callback.call(context, scope, null, new Object[] {new ItemAdapter(parentScope, item)});
            }

            return null;
        }
    };

    private final BaseFunction limit = new StandardFunction("limit") {
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length > 0) {
                // The count is truncated by intValue, for example 2.9 becomes 2; with no argument
                // the same adapter is returned unchanged.
                int count = ((Number) args[0]).intValue();
                return new QueryAdapter(scope, query.limit(count));
            }
            return thisObj;
        }
    };

    private final BaseFunction skip = new StandardFunction("skip") {
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length > 0) {
                // Same argument handling as limit: truncated count, or this adapter when no
                // argument is given.
                int count = ((Number) args[0]).intValue();
                return new QueryAdapter(scope, query.skip(count));
            }
            return thisObj;
        }
    };

    @Override
    public Object get(String name, Scriptable start) {
        // Several names alias one function, for example order, order_by and orderBy; any unknown
        // name reads as undefined.
        if (name.equals("length")) {
            return length();
        } else if (name.equals("reload")) {
            return reload;
        } else if (name.equals("where")) {
            return where;
        } else if (name.equals("order") || name.equals("order_by") || name.equals("orderBy")) {
            return orderBy;
        } else if (name.equals("destroy_all") || name.equals("destroyAll")) {
            return destroyAll;
        } else if (name.equals("fetch") || name.equals("toArray")) {
            return toArray;
        } else if (name.equals("count")) {
            return count;
        } else if (name.equals("limit")) {
            return limit;
        } else if (name.equals("skip")) {
            return skip;
        } else if (name.equals("get") || name.equals("first")) {
            return first;
        } else if (name.equals("forEach")) {
            return forEach;
        } else if (name.equals("explain")) {
            return explain;
        } else if (name.equals("toString")) {
            return Environment.TOSTRING;
        } else {
            return Context.getUndefinedValue();
        }
    }

    @Override
    public boolean has(String name, Scriptable start) {
        // Lists exactly the names get answers, so "in" checks and lookups agree.
        if (name.equals("length") || name.equals("reload") || name.equals("where") || name.equals("order") || name.equals("order_by") ||
            name.equals("orderBy") || name.equals("destroy_all") || name.equals("destroyAll") || name.equals("fetch") || name.equals("toArray") ||
            name.equals("count") || name.equals("limit") || name.equals("skip") || name.equals("get") || name.equals("first") || name.equals("forEach") ||
            name.equals("explain") || name.equals("toString")) {
            return true;
        }
        return false;
    }

    /**
     * Writes are ignored, so assigning a member or an index from script has no effect.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        // Can't change
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        // Can't change
    }

    @Override
    public void delete(String name) {
        // Can't change
    }

    @Override
    public Object[] getIds() {
        // Enumeration shows one name per function; aliases and length are left out.
        return new Object[] {"count", "reload", "where", "orderBy", "destroyAll", "toArray", "first", "limit", "skip", "forEach", "explain", "toString"};
    }

    @Override
    public Object[] getAllIds() {
        return getIds();
    }

    public int length() {
        return getDataSet().size();
    }

    public void reload() {
        query.invalidate();
    }

    @Override
    public String toString() {
        // An unfiltered query prints "all" in place of its filter.
        return "[Object Query : " + query.getType() + " : " + (query.getFilter() == null ? "all" : query.getFilter()) + "]";
    }

    @Override
    public String getClassName() {
        return "Query";
    }
}
