/*
 * Maps Double values to the schema's number type; JSON keeps the Double itself and protobuf sends
 * it as a NUMBER value.
 */
package com.brinorio.schema;

import com.brinorio.Message;

/**
 * Decimal numbers (Double values).
 */
public class DecimalType extends Primitive<Double> {
    public DecimalType() {
        super(Double.class);
    }

    @Override
    public String getName() {
        return "number";
    }

    @Override
    protected Object asJSONImplementation(Double value) {
        return value;
    }

    @Override
    protected Double fromJSONImplementation(Object value) {
        // Any JSON Number is accepted, so an integer 3 read back becomes 3.0.
        return ((Number) value).doubleValue();
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.NUMBER).setNumber((Double) value).build();
    }
}
