/*
 * Holds one position fix: latitude and longitude, plus optional altitude and horizontal and
 * vertical accuracies, and a millisecond timestamp. A NaN in any of the three optional fields
 * means that value is absent. The map constructor and asJSON mirror each other: asJSON writes an
 * optional key only when its has-method is true, and the map constructor falls back to NaN when
 * that key is missing. getAdjustedAccuracy ages the horizontal accuracy by one unit per second
 * since the timestamp, and isBetterThan ranks two fixes by that aged value. As an Evaluable it
 * answers reads by attribute name through get, while both write paths throw.
 */
package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.JourneyJSON;
import com.brinorio.TypeConversionException;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Type;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Representation of geographical longitude and latitude.
 */
public class Location implements Evaluable {

    private double latitude;
    private double longitude;
    /**
     * Float.NaN marks a missing altitude and hasAltitude tests for it; both accuracy fields follow
     * the same convention.
     */
    private float altitude;
    private float horizontalAccuracy;
    private float verticalAccuracy;
    /**
     * Milliseconds since the epoch, the unit of System.currentTimeMillis and java.util.Date.
     */
    private long timestamp;

    /**
     * Creates a new location value.
     */
    public Location(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy) {
        this(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, System.currentTimeMillis());
    }

    public Location(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        // Clamps a future timestamp to the current time, so the age used by getAdjustedAccuracy
        // starts at zero or more; setTimestamp and the map constructor store their value
        // unchanged.
        this.timestamp = Math.min(timestamp, System.currentTimeMillis());
    }

    /**
     * Creates a new location value without an altitude.
     */
    public Location(double latitude, double longitude, float horizontalAccuracy) {
        // Altitude and vertical accuracy become NaN, so hasAltitude and hasVerticalAccuracy return
        // false.
        this(latitude, longitude, Float.NaN, horizontalAccuracy, Float.NaN);
    }

    /**
     * Creates a new location value without an altitude or accuracy.
     */
    public Location(double latitude, double longitude) {
        // Horizontal accuracy is NaN as well, so isBetterThan ranks this fix below any fix whose
        // accuracy is known.
        this(latitude, longitude, Float.NaN);
    }

    public Location(Map<String, Object> data) throws TypeConversionException {
        // latitude and longitude are required and accept any Number; if a key is missing, the cast
        // yields null and the unboxing call throws NullPointerException.
        latitude = ((Number)data.get("latitude")).doubleValue();
        longitude = ((Number)data.get("longitude")).doubleValue();

        if (data.containsKey("altitude")) {
            altitude = ((Number)data.get("altitude")).floatValue();
        } else {
            altitude = Float.NaN;
        }

        if (data.containsKey("horizontal_accuracy")) {
            horizontalAccuracy = ((Number)data.get("horizontal_accuracy")).floatValue();
        } else {
            horizontalAccuracy = Float.NaN;
        }

        if (data.containsKey("vertical_accuracy")) {
            verticalAccuracy = ((Number)data.get("vertical_accuracy")).floatValue();
        } else {
            verticalAccuracy = Float.NaN;
        }

        // timestamp must be a string that AnnotatedJSONSerializer.parseDate accepts; asJSON
        // produces it with dateToJSON.
        timestamp = AnnotatedJSONSerializer.parseDate((String)data.get("timestamp")).getTime();
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public boolean hasAltitude() {
        return !Float.isNaN(altitude);
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public boolean hasHorizontalAccuracy() {
        return !Float.isNaN(horizontalAccuracy);
    }

    public void setHorizontalAccuracy(float horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public Map<String, Object> asJSON() {
        Map<String, Object> locationObject = JourneyJSON.orderedMap();
        locationObject.put("latitude", getLatitude());
        locationObject.put("longitude", getLongitude());
        if (hasAltitude()) {
            locationObject.put("altitude", getAltitude());
        }
        if (hasHorizontalAccuracy()) {
            locationObject.put("horizontal_accuracy", getHorizontalAccuracy());
        }
        if (hasVerticalAccuracy()) {
            locationObject.put("vertical_accuracy", getVerticalAccuracy());
        }
        locationObject.put("timestamp", AnnotatedJSONSerializer.dateToJSON(new Date(getTimestamp())));
        return locationObject;
    }

    /*
     Returns an adjusted accuracy value where higher numbers are less accurate.
     */
    public float getAdjustedAccuracy() {
        // Stays NaN when the horizontal accuracy is unknown; otherwise adds the age in seconds, so
        // an accuracy of 20 on a fix taken 30000 ms ago gives 20 + 30 = 50.
        float accuracy = getHorizontalAccuracy();
        if (!Float.isNaN(accuracy)) {
            accuracy += (System.currentTimeMillis() - getTimestamp()) / 1000F;
        }
        return accuracy;
    }

    /**
     * A null other, or an other whose aged accuracy is NaN, makes this fix better; if only this
     * fix has NaN it is not better; otherwise the strictly smaller value wins, so ties return
     * false. Example: this fix has 10 and is 5 s old, giving 15; the other has 12 and is 1 s old,
     * giving 13; the result is false.
     */
    public boolean isBetterThan(Location other) {
        boolean better = true;
        if (other != null) {
            float ourAccuracy = getAdjustedAccuracy();
            float otherAccuracy = other.getAdjustedAccuracy();
            if (!Float.isNaN(otherAccuracy)) {
                if (Float.isNaN(ourAccuracy)) {
                    better = false;
                } else {
                    better = ourAccuracy < otherAccuracy;
                }
            }
        }
        return better;
    }

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + " ~" + horizontalAccuracy + ")";
    }

    @Override
    public Object evaluate(String expression) {
        return get(expression);
    }

    @Override
    public Type getType() {
        return Primitive.LOCATION;
    }

    @Override
    public void evaluate(String expression, Object value) throws TypeConversionException {
        // Every write through the Evaluable interface is rejected, whatever the expression.
        throw new TypeConversionException("Locations attributes read-only");
    }

    @Override
    public Object get(String key) {
        // Accepts the key names asJSON writes and boxes the float fields as Double. A missing
        // altitude or accuracy comes back as Double NaN, and any other key, timestamp included,
        // yields null.
        return (key.equals("latitude")
                ? Double.valueOf(latitude)
                : key.equals("longitude")
                ? Double.valueOf(longitude)
                : key.equals("altitude")
                ? Double.valueOf(altitude)
                : key.equals("horizontal_accuracy")
                ? Double.valueOf(horizontalAccuracy)
                : key.equals("vertical_accuracy") ? Double.valueOf(verticalAccuracy) : null);
    }

    @Override
    public void set(String key, Object value) throws TypeConversionException {
        throw new TypeConversionException("Locations attributes read-only");
    }

    @Override
    public boolean isWritable(String key) {
        // Writability is decided by the LOCATION schema type, not by this instance.
        return getType().isWritable(key);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public boolean hasVerticalAccuracy() {
        return !Float.isNaN(verticalAccuracy);
    }

    public void setVerticalAccuracy(float verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location)o;

        // Float.compare and Double.compare treat NaN as equal to NaN, so two fixes that both lack
        // an altitude still compare equal.
        if (Float.compare(location.altitude, altitude) != 0) return false;
        if (Float.compare(location.horizontalAccuracy, horizontalAccuracy) != 0) return false;
        if (Double.compare(location.latitude, latitude) != 0) return false;
        if (Double.compare(location.longitude, longitude) != 0) return false;
        if (timestamp != location.timestamp) return false;
        if (Float.compare(location.verticalAccuracy, verticalAccuracy) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps the two consistent.
        return Objects.hash(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, timestamp);
    }
}
