package com.brinorio;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the user reads them, in the device's time zone.
 */
public class TimeFormat {
    public static Date now() {
        return new Date();
    }

    public static String getFullDate(Date date) {
        return new SimpleDateFormat("d MMMM yyyy").format(date);
    }

    public static String getFullDateTime(Date date) {
        return new SimpleDateFormat("d MMMM yyyy HH:mm").format(date);
    }
}
