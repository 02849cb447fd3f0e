package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TimeFormat;
import com.brinorio.TypeConversionException;
import com.brinorio.data.AnnotatedJSONSerializer;
import com.brinorio.data.Day;

import java.text.ParseException;

/**
 * A calendar day (Day values). With day set (the v3.1 "date") it is kept and sent as the ISO day;
 * without it (older formats) as the moment that day starts in UTC, an ISO UTC string and seconds.
 * Either form is read back.
 */
public class DateType extends Primitive<Day> {
    private final boolean day;

    public DateType(boolean day) {
        super(Day.class);
        this.day = day;
    }

    @Override
    public String getName() {
        return "date";
    }

    @Override
    protected String valueToString(Day value, String format) {
        return TimeFormat.getFullDate(value.getDate());
    }

    @Override
    protected Object asJSONImplementation(Day value) {
        return day ? value.toISOString() : value.toISOString() + "T00:00:00.000Z";
    }

    @Override
    protected Day fromJSONImplementation(Object value) throws TypeConversionException {
        try {
            // The day is the text's first ten characters, so both forms give the same Day.
            return new Day(((String) value).substring(0, 10));
        } catch (ParseException e) {
            throw new TypeConversionException(e);
        }
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder v = Message.Value.newBuilder();
        if (day) {
            v.setType(Message.Value.Type.TEXT).setText(((Day) value).toISOString());
        } else {
            try {
                long start = AnnotatedJSONSerializer.parseDate(((Day) value).toISOString()).getTime();
                v.setType(Message.Value.Type.TIMESTAMP).setTimestamp(start / 1000L);
            } catch (TypeConversionException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v.build();
    }
}
