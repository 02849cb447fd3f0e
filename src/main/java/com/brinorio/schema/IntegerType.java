package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.ValidationError;

import java.util.Collections;
import java.util.List;

/**
 * Whole numbers (Integer values), optionally limited to a minimum and maximum.
 */
public class IntegerType extends Primitive<Integer> {
    private Integer minValue;
    private Integer maxValue;

    public IntegerType() {
        super(Integer.class);
    }

    /**
     * The shared INT when there are no limits, else a new type with them.
     */
    public static IntegerType get(Integer minValue, Integer maxValue) {
        if (minValue == null && maxValue == null) {
            return Primitive.INT;
        }
        IntegerType type = new IntegerType();
        type.minValue = minValue;
        type.maxValue = maxValue;
        return type;
    }

    @Override
    public String getName() {
        return "integer";
    }

    /**
     * A value outside the limits is an invalid number.
     */
    @Override
    public List<ValidationError> validate(Integer value) {
        if ((minValue != null && value < minValue) || (maxValue != null && value > maxValue)) {
            return Collections.singletonList(new ValidationError(ValidationError.ValidationType.INVALID_NUMBER));
        }
        return super.validate(value);
    }

    @Override
    protected Object asJSONImplementation(Integer value) {
        return value;
    }

    @Override
    protected Integer fromJSONImplementation(Object value) {
        return ((Number) value).intValue();
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.NUMERIC).setNumeric((Integer) value).build();
    }
}
