package com.brinorio.indexing;

import com.brinorio.JourneyJSON;
import com.brinorio.TypeConversionException;
import com.brinorio.query.AndExpression;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Operation;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One version of the indexes of a type: their definitions (index name to fields) and how far
 * they are built. Two are equal when their type and definitions are, whatever their version and
 * status.
 */
public class ModelIndexes {
    public enum Status { NEW, BUILDING, READY, DELETING, DELETED }

    private static final List<String> RANGE_OPERATORS = Arrays.asList("=", "<", "<=", ">", ">=");

    private final String type;
    private final long version;
    private final Map<String, List<String>> definitions;
    private final List<JourneyIndex> indexes = new ArrayList<JourneyIndex>();
    private volatile Status status = Status.NEW;
    private int holds = 0;

    public ModelIndexes(String type, long version, Map<String, List<String>> definitions) {
        this.type = type;
        this.version = version;
        this.definitions = definitions;
        for (Map.Entry<String, List<String>> definition : definitions.entrySet()) {
            indexes.add(new JourneyIndex(definition.getKey(), definition.getValue()));
        }
    }

    public String getType() {
        return type;
    }

    public long getVersion() {
        return version;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Queries may use it once it is built.
     */
    public boolean isQueryable() {
        return status == Status.READY;
    }

    /**
     * Saves keep it up to date while it is built and once it is.
     */
    public boolean isWritable() {
        return status == Status.BUILDING || status == Status.READY;
    }

    /**
     * Queries hold it while they read it, so it is not deleted under them.
     */
    public synchronized void holdForQuery() {
        holds++;
    }

    public synchronized void releaseForQuery() {
        holds--;
    }

    public synchronized boolean isInUse() {
        return holds > 0;
    }

    public Collection<JourneyIndex> getIndexes() {
        return indexes;
    }

    /**
     * The key ranges that hold every object the filter may match, one per "or" term of the
     * filter: a term needs an =, &lt;, &lt;=, &gt; or &gt;= on the first field of an index, with a
     * value of the field's type. Null when there is no filter or a term has no such operation; the
     * caller then scans the whole type. Objects in the ranges must still be filtered.
     */
    public List<IndexRange> getIndexRanges(BoundExpression filter) {
        if (filter == null) {
            return null;
        }
        Object[] arguments = filter.getArguments().toArray();
        List<IndexRange> ranges = new ArrayList<IndexRange>();
        for (Expression term : filter.getExpression().normalize().getOperands()) {
            IndexRange range = null;
            for (Expression operand : ((AndExpression) term).getOperands()) {
                if (range == null && operand instanceof Operation) {
                    range = getIndexRange((Operation) operand, arguments);
                }
            }
            if (range == null) {
                return null;
            }
            ranges.add(range);
        }
        return ranges;
    }

    private IndexRange getIndexRange(Operation operation, Object[] arguments) {
        Variable attribute = operation.getAttribute();
        String field = attribute.getBelongsTo() != null ? attribute.getBelongsTo().getName() : attribute.getName();
        String operator = operation.getOperator();
        Object value = operation.getOpValue(arguments);
        // A relationship is given as its id, and only "=" matches a null.
        if ((attribute.isRelationship() ? value != null && !(value instanceof String) : !attribute.getType().isCorrectType(value))
                || !RANGE_OPERATORS.contains(operator) || (value == null && !operator.equals("="))) {
            return null;
        }
        Object key;
        try {
            key = attribute.isRelationship() ? value : attribute.getType().asJSON(value);
        } catch (TypeConversionException e) {
            return null;
        }
        if (key != null && !(key instanceof String) && !(key instanceof Number) && !(key instanceof Boolean)) {
            return null;
        }
        for (Map.Entry<String, List<String>> definition : definitions.entrySet()) {
            if (!definition.getValue().isEmpty() && definition.getValue().get(0).equals(field)) {
                byte[] encoded = new IndexKey(Collections.singletonList(key)).encode();
                return new IndexRange(type, version, definition.getKey(), operator, encoded);
            }
        }
        return null;
    }

    public Object asJSON() {
        Map<String, Object> json = JourneyJSON.orderedMap();
        json.put("type", type);
        json.put("version", version);
        json.put("status", status.name());
        json.put("indexes", definitions);
        return json;
    }

    /**
     * Reads what asJSON wrote.
     */
    @SuppressWarnings("unchecked")
    public static ModelIndexes fromJSON(Map<String, Object> json) {
        ModelIndexes indexes = new ModelIndexes((String) json.get("type"), ((Number) json.get("version")).longValue(),
                (Map<String, List<String>>) json.get("indexes"));
        indexes.setStatus(Status.valueOf((String) json.get("status")));
        return indexes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelIndexes && type.equals(((ModelIndexes) o).type)
                && definitions.equals(((ModelIndexes) o).definitions);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + definitions.hashCode();
    }
}
