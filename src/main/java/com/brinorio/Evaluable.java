package com.brinorio;

import com.brinorio.schema.Type;

/**
 * A value with named, typed attributes: an object, a location or a view's scope. Expressions are
 * dotted paths of attribute names, such as "job.customer.name".
 */
public interface Evaluable {
    Object evaluate(String expression);

    void evaluate(String expression, Object value) throws TypeConversionException;

    Type getType();

    Object get(String key);

    void set(String key, Object value) throws TypeConversionException;

    boolean isWritable(String key);
}
