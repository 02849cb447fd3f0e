/*
 * Describes a query over one object type in a database: an optional filter, sort attributes, skip
 * and limit. Each builder method copies the query through the copy constructor and changes only
 * the copy, so the receiver stays unchanged and the copy starts without a cached result. execute
 * has the database's adapter run the query once and caches the DataSet; iterator and size reuse it
 * until invalidate clears it. Adapters can call defaultFiltering to apply filter, sort, skip and
 * limit to a plain scan, as MemoryAdapter does.
 */
package com.brinorio.data;

import com.brinorio.JourneyJSON;
import com.brinorio.TypeConversionException;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.InterpolationValue;
import com.brinorio.query.Operation;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A query describes filtering data according to a particular type and filter
 * parameter set.
 */
public final class Query implements Iterable<Item> {

    private static final String[] NO_SORT = new String[0];
    /**
     * Shared by all queries; each construction, copies included, and each invalidate takes the
     * next value.
     */
    private static int invalidateCounter = 0;
    private DataSet result;
    private Database database;
    private DatabaseAdapter storeAdapter;
    private ObjectType type;
    private BoundExpression filter;
    /**
     * Zero means no limit and no skip, and defaultFiltering ignores any value of zero or below.
     */
    private int limit = 0;
    private int skip = 0;
    private String[] sortAttributes = NO_SORT;
    /**
     * Changes whenever invalidate runs, so a saved value that no longer matches getInvalidateId
     * shows the cached result was dropped.
     */
    private int invalidateId = ++invalidateCounter;

    /**
     * Query initial type constructor.
     */
    public Query(Database store, ObjectType type) {
        this.database = store;
        this.storeAdapter = store.getAdapter();
        this.type = type;
    }

    /**
     * Copies every setting except the cached result, and shares the filter and sort array with the
     * source rather than cloning them.
     */
    public Query(Query from) {
        this.type = from.getType();
        this.database = from.getDatabase();
        this.storeAdapter = database.getAdapter();
        this.limit = from.getLimit();
        this.skip = from.getSkip();
        this.filter = from.getFilter();
        this.sortAttributes = from.getSortAttributes();
    }

    public ObjectType getType() {
        return type;
    }

    public Database getDatabase() {
        return database;
    }

    public BoundExpression getFilter() {
        return filter;
    }

    /**
     * Because the class is final, these protected setters are reachable only from within the
     * package.
     */
    protected void setFilter(BoundExpression filter) {
        this.filter = filter;
    }

    public int getLimit() {
        return limit;
    }

    protected void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    protected void setSkip(int skip) {
        this.skip = skip;
    }

    public String[] getSortAttributes() {
        return sortAttributes;
    }

    protected void setSortAttributes(String... sortAttributes) {
        // An empty array, or a null first entry such as sort() passes when getSortAttribute
        // returns null, means no sorting.
        if (sortAttributes.length == 0 || sortAttributes[0] == null) {
            this.sortAttributes = NO_SORT;
        } else {
            this.sortAttributes = sortAttributes;
        }
    }

    /**
     * Compares by each attribute in turn and returns the first nonzero result, and a leading "-"
     * reverses that attribute. With {"-priority", "name"}, priority is compared in reverse and
     * equal priorities fall back to name. An empty array ranks all items equal.
     */
    public static Comparator<Item> createAttributeComparator(final String[] attributes) {
        return new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int compare = 0;

                for (String attribute : attributes) {
                    boolean ascending = true;
                    if (attribute.startsWith("-")) {
                        ascending = false;
                        // Only the loop variable is reassigned, so the attributes array keeps its
                        // prefix for later comparisons.
                        attribute = attribute.substring(1);
                    }

                    compare = DataUtils.compare(a, b, attribute);
                    if (!ascending) {
                        compare = -compare;
                    }

                    if (compare != 0) {
                        break;
                    }
                }

                return compare;
            }
        };
    }

    /**
     * Create a new query from the existing query with new sorting.
     */
    public Query sort(String... attributes) {
        Query query = new Query(this);
        query.setSortAttributes(attributes);
        return query;
    }
    
    /**
     * Create a new query from the existing query with the default sorting of the type.
     */
    public Query sort() {
        Query query = new Query(this);
        query.setSortAttributes(type.getSortAttribute());
        return query;        
    }

    /**
     * Create a new query from the existing query with the given filter applied.
     * <p>
     * Note that this incremental filter is joined with any current filter.
     * <p>
     */
    public Query filter(BoundExpression filter) {
        Query query = new Query(this);
        // A null filter returns an unchanged copy; otherwise the new filter is joined to any
        // existing one rather than replacing it.
        if (filter != null) {
            if (this.filter == null) {
                query.setFilter(filter);
            } else {
                query.setFilter(this.filter.join(filter));
            }
        }
        return query;
    }

    /**
     * Create a new query from the existing query with an attribute equality filter applied.
     */
    public Query filter(String attribute, Object value) {
		// An unknown attribute name fails here, before the query is run.
		Variable variable = type.getAttribute(attribute);
		if(variable == null) {
			throw new IllegalArgumentException("'"+ attribute +"' is not defined on '"+ type.getName() +"'");
		}
        // Tests the attribute for equality against interpolation slot 0, which the BoundExpression
        // fills with the value.
        Expression filter = new Operation(variable, "=", new InterpolationValue(0));
        BoundExpression boundFilter = new BoundExpression(filter, value);
        return filter(boundFilter);
    }

    /**
     * Create a new query from the existing query with the given limit applied.
     */
    public Query limit(int limit) {
        Query query = new Query(this);
        query.setLimit(limit);
        return query;
    }

    /**
     * Create a new query from the existing query with the given skip applied.
     */
    public Query skip(int skip) {
        Query query = new Query(this);
        query.setSkip(skip);
        return query;
    }

    @Override
    public Iterator<Item> iterator() {
        return execute().iterator();
    }

    /**
     * The number of items returned by the query.
     */
    public int size() {
        return execute().size();
    }

    /**
     * Get the DataSet returned by the query, executing it on first use.
     */
    public DataSet execute() {
        // Runs at most once until invalidate; size and iterator both come through here, so calling
        // both costs a single execution.
        if(result == null) {
            result = storeAdapter.execute(this);
        }
        return result;
    }

    public void invalidate() {
        result = null;
        invalidateId = ++invalidateCounter;
    }

    public int getInvalidateId() {
        return invalidateId;
    }

    public List<Item> defaultFiltering(Iterable<Item> source, Explanation explain) {
        BoundExpression filter = getFilter();
        int limit = getLimit();
        int skip = getSkip();
        String[] sortAttributes = getSortAttributes();

        // An empty sort array is treated as null so that the early stop can apply.
        if (sortAttributes != null && sortAttributes.length == 0) sortAttributes = null;

        int scanned = 0;

        List<Item> filtered = new ArrayList<Item>();
        for (Item item : source) {
            scanned++;

            boolean addCandidate = filter == null || filter.evaluate(item);
            if (addCandidate) {
                filtered.add(item);
            }

            // Without sorting, we can stop early once we've found enough items

            if (limit > 0 && sortAttributes == null && filtered.size() >= limit + skip) {
                // The limit counts skip as well, because skipped items are removed only after the
                // scan. Example: with limit 10 and skip 5 the scan stops after 15 matches, then
                // the first 5 are dropped and 10 remain. With sorting the whole source must be
                // scanned, since a later item may sort first.
                break;
            }
        }

        if (sortAttributes != null) {
            Collections.sort(filtered, createAttributeComparator(sortAttributes));
        }

        // A skip at or beyond the number of matches leaves an empty list.
        if (skip > 0) {
            if (filtered.size() > skip) {
                filtered.subList(0, skip).clear();
            } else {
                // empty collection by skipping all the items
                filtered.subList(0, filtered.size()).clear();
            }
        }

        if (limit > 0 && filtered.size() > limit) {
            filtered.subList(limit, filtered.size()).clear();
        }

        // The scanned count can be smaller than the source size when the early stop fires.
        explain.setScanned(scanned);
        explain.setReturned(filtered.size());
        return filtered;
    }

    @Override
    public String toString() {
        return "Query{" + 
                type.getName() + 
                ",filter=(" + filter + ")" +
                ",sort=" + Arrays.toString(sortAttributes) +
                ",limit=" + limit +
                ",skip=" + skip +
                "}";
    }

    /**
     * ordering lists the sort attributes in order, with their "-" prefixes; expression and
     * arguments appear only when a filter is set.
     */
    public Map<String,Object> toJSON() throws TypeConversionException {
        Map<String, Object> q = JourneyJSON.orderedMap();
        q.put("type", getType().getName());
        q.put("database", getDatabase().getName());
        q.put("limit", getLimit());
        q.put("skip", getSkip());
        q.put("ordering",  Arrays.asList(getSortAttributes()));
        if (getFilter() != null) {
            q.put("expression", getFilter().toString());
            q.put("arguments", new AnnotatedJSONSerializer().asJSON(getFilter().getArguments()));
        }
        return q;
    }

    /**
     * Compares the adapter rather than the database, and ignores the cached result and
     * invalidateId, so equality does not depend on whether either query has run.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Query other = (Query) o;

        if (limit != other.limit) return false;
        if (skip != other.skip) return false;
        if (filter != null ? !filter.equals(other.filter) : other.filter != null) return false;
        // Arrays.equals compares sort attributes by content, so equal lists held in different
        // arrays still match.
        if (!Arrays.equals(sortAttributes, other.sortAttributes)) return false;

        if (!storeAdapter.equals(other.storeAdapter)) return false;

        if (!type.equals(other.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The filter is left out: its own hashCode does not follow its equals.
        int result = type.hashCode();
        result = 31 * result + storeAdapter.hashCode();
        result = 31 * result + Arrays.hashCode(sortAttributes);
        result = 31 * result + limit;
        result = 31 * result + skip;
        return result;
    }
}
