/*
 * Base for schema value types: each wraps the Java class its values must have. Public entry points
 * handle null first and then call a subclass hook for checking, display, JSON and protobuf
 * conversion. Reading JSON is lenient and yields null on any failure, while writing JSON throws
 * TypeConversionException for a value of the wrong class.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TypeConversionException;
import com.brinorio.data.ValidationError;

import java.util.Collections;
import java.util.List;

public abstract class Type<T> {

    private Class<T> klass;

    protected Type(Class<T> klass) {
        this.klass = klass;
    }

    public static final Message.Value PB_NULL = Message.Value.newBuilder().setType(Message.Value.Type.NULL).build();

    public Class<T> getValueClass() {
        return klass;
    }

    public Variable getAttribute(String key) {
        return null;
    }

    /**
     * Because the base getAttribute returns null, this is false unless a subclass supplies
     * attributes.
     */
    public final boolean isWritable(String key) {
        Variable attribute = getAttribute(key);
        return attribute != null && attribute.isWritable();
    }

    public T checkType(Object value) throws TypeConversionException {
        T converted;
        if (value == null) {
            converted = null;
        } else {
            if (!klass.isInstance(value))
                throw new TypeConversionException(klass + " expected, not " + value.getClass());
            converted = cast(value);
        }
        return converted;
    }

    public List<ValidationError> validate(T value) {
        return Collections.emptyList();
    }

    public boolean isCorrectType(Object value) {
        return value == null || klass.isInstance(value);
    }

    public String toString(Object value, String format) {
        // A value of another class shows as an empty string, as null does.
        T castedValue = getValue(value);
        return castedValue == null ? "" : valueToString(castedValue, format);
    }

    public T fromJSON(Object value) {
        T result = null;
        if (value != null) {
            try {
                // Every exception from the hook is swallowed, not only a failed cast, so null
                // means either null input or input that could not be read.
                result = fromJSONImplementation(value);
            } catch (ClassCastException e) {
                // Simply return null if the value can't be cast
            } catch (Exception e) {
                // Any other conversion failure also yields null
            }
        }
        return result;
    }

    public Object asJSON(Object value) throws TypeConversionException {
        return value == null ? null : asJSONImplementation(checkType(value));
    }

    protected abstract Object asJSONImplementation(T value) throws TypeConversionException;

    protected abstract T fromJSONImplementation(Object value) throws TypeConversionException;

    protected String valueToString(T value, String format) {
        return value.toString();
    }

    public T cast(Object value) {
        // Unchecked: nothing is tested here, so callers rely on checkType or getValue to test the
        // class first.
        return (T) value;
    }

    public T getValue(Object value) {
        return value != null && klass.isInstance(value) ? cast(value) : null;
    }

    protected int safeParseNumber(String format, int defaultValue) {
        try {
            // For "12" this gives 12; for "x" or "" it gives the caller's default.
            defaultValue = Integer.parseInt(format);
        } catch (NumberFormatException e) {
            // Keep the default if the format is not a number
        }
        return defaultValue;
    }

    public final Message.Value toPb(Object value) {
        // Null always encodes as the shared PB_NULL, so subclass hooks never see null.
        return value == null ? PB_NULL : toPbImplementation(value);
    }

    protected Message.Value toPbImplementation(Object value) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
