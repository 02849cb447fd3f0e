/*
 * Schema type for Query values whose items must be of one ObjectType, matched by name in
 * checkType; values can be written to JSON but not read back from it.
 */
package com.brinorio.schema;

import com.brinorio.TypeConversionException;
import com.brinorio.data.Query;

public class QueryType extends Type<Query> {
    private ObjectType elementType;

    private QueryType(ObjectType elementType) {
        super(Query.class);
        this.elementType = elementType;
    }

    @Override public String getName() {
        return "query";
    }

    public ObjectType getElementType() {
        return elementType;
    }

    public static QueryType from(ObjectType type) {
        return new QueryType(type);
    }

    /**
     * super.checkType first throws if the value is not a Query; then the query's type name must
     * equal the element type's name, so any ObjectType with the same name is accepted.
     */
    @Override
    public Query checkType(Object value) throws TypeConversionException {
        Query q;
        if (value == null) {
            q = null;
        } else {
            q = super.checkType(value);
            String type = q.getType().getName();
            if (!type.equals(elementType.getName())) {
                throw new TypeConversionException("Invalid item type");
            }
        }
        return q;
    }

    @Override
    protected Object asJSONImplementation(Query value) {
        // The TypeConversionException from toJSON is rethrown unchecked because this override does
        // not declare it.
        try {
            return value.toJSON();
        } catch (TypeConversionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Query fromJSONImplementation(Object value) {
        // Type.fromJSON catches this exception, so reading any non-null value through it yields
        // null.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                QueryType queryType = (QueryType) o;
                if (elementType != null ? !elementType.equals(queryType.elementType) : queryType.elementType != null) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override public int hashCode() {
        return elementType != null ? elementType.hashCode() : 0;
    }

    @Override public String toString() {
        return elementType.toString() + "[]";
    }
}
