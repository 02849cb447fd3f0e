package com.brinorio.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar day with no time of day or time zone, written as its ISO form "yyyy-MM-dd", which
 * also sorts in day order.
 */
public final class Day implements Comparable<Day> {
    private final String iso;

    /**
     * Reads an ISO day; anything else, such as "2020-13-01", throws.
     */
    public Day(String iso) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTime(format.parse(iso));
        this.iso = toISOString(calendar);
    }

    /**
     * The day the date falls on in the device's time zone.
     */
    public Day(Date date) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(date);
        this.iso = toISOString(calendar);
    }

    public static Day fromLocalDate(Date date) {
        return new Day(date);
    }

    private static String toISOString(Calendar calendar) {
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The start of the day in the device's time zone.
     */
    public Date getDate() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
                Integer.parseInt(iso.substring(8, 10)));
        return calendar.getTime();
    }

    public String toISOString() {
        return iso;
    }

    @Override
    public int compareTo(Day other) {
        return iso.compareTo(other.iso);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Day && iso.equals(((Day) o).iso);
    }

    @Override
    public int hashCode() {
        return iso.hashCode();
    }

    @Override
    public String toString() {
        return iso;
    }
}
