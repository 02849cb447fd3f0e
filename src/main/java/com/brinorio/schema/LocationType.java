/*
 * Maps Location values to the schema's location type. JSON goes through the Location's own map
 * form and its map constructor. The protobuf form is a Message.Location wrapped in a LOCATION
 * value.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TypeConversionException;
import com.brinorio.data.Location;

import java.util.Map;

/**
 * A GPS fix (Location values).
 */
public class LocationType extends Primitive<Location> {
    public LocationType() {
        super(Location.class);
    }

    @Override
    public String getName() {
        return "location";
    }

    @Override
    protected Object asJSONImplementation(Location value) {
        return value.asJSON();
    }

    @Override
    protected Location fromJSONImplementation(Object value) throws TypeConversionException {
        // The JSON value must be a map like the one asJSON returns; any other object fails this
        // cast with a ClassCastException.
        return new Location((Map<String, Object>) value);
    }

    /**
     * Unknown fields (NaN) are left out; the timestamp is sent in seconds.
     */
    @Override
    protected Message.Value toPbImplementation(Object value) {
        Location location = (Location) value;
        Message.Location.Builder l = Message.Location.newBuilder();
        // Latitude and longitude are set unconditionally, so the message always carries a position
        // even when every optional field is left out.
        l.setLatitude(location.getLatitude()).setLongitude(location.getLongitude());
        if (location.hasAltitude()) {
            l.setAltitude(location.getAltitude());
        }
        if (location.hasHorizontalAccuracy()) {
            l.setHorizontalAccuracy(location.getHorizontalAccuracy());
        }
        if (location.hasVerticalAccuracy()) {
            l.setVerticalAccuracy(location.getVerticalAccuracy());
        }
        // Integer division truncates, so a timestamp of 1999 ms is sent as 1 second.
        l.setTimestamp(location.getTimestamp() / 1000L);
        return Message.Value.newBuilder().setType(Message.Value.Type.LOCATION).setLocation(l).build();
    }
}
