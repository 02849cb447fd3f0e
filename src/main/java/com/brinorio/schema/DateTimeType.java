/*
 * Maps Date values to the schema's datetime type. Display text comes from TimeFormat. The JSON
 * form is the string AnnotatedJSONSerializer writes and later parses back, and the protobuf form
 * is a TIMESTAMP value.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TimeFormat;
import com.brinorio.TypeConversionException;
import com.brinorio.data.AnnotatedJSONSerializer;

import java.util.Date;

/**
 * A moment in time (Date values), kept as an ISO UTC string and sent as seconds.
 */
public class DateTimeType extends Primitive<Date> {
    public DateTimeType() {
        super(Date.class);
    }

    @Override
    public String getName() {
        return "datetime";
    }

    @Override
    protected String valueToString(Date value, String format) {
        return TimeFormat.getFullDateTime(value);
    }

    @Override
    protected Object asJSONImplementation(Date value) {
        return AnnotatedJSONSerializer.dateToJSON(value);
    }

    @Override
    protected Date fromJSONImplementation(Object value) throws TypeConversionException {
        return AnnotatedJSONSerializer.parseDate((String) value);
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        // Integer division drops the milliseconds, so a time of 1500 ms is sent as 1 second and
        // the sub-second part is lost.
        return Message.Value.newBuilder().setType(Message.Value.Type.TIMESTAMP)
                .setTimestamp(((Date) value).getTime() / 1000L).build();
    }
}
