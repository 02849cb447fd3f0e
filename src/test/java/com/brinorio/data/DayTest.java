/*
 * Checks Day parsing, printing, ordering and conversion. Unpadded input prints zero-padded,
 * invalid calendar dates and empty text throw ParseException, and a local time just before
 * midnight keeps its local calendar day.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.text.ParseException;
import java.util.Calendar;

public class DayTest {
    @Test
    public void daysReadCompareAndConvert() throws Exception {
        assertEquals("2024-02-09", new Day("2024-2-9").toString());
        assertTrue(new Day("2023-12-31").compareTo(new Day("2024-01-01")) < 0);
        // fail(bad) names whichever input was wrongly accepted.
        for (String bad : new String[] { "2023-02-29", "2024-13-01", "" }) {
            try {
                new Day(bad);
                fail(bad);
            } catch (ParseException expected) {
            }
        }
        Calendar late = Calendar.getInstance();
        late.set(2024, Calendar.MARCH, 5, 23, 59);
        Day day = Day.fromLocalDate(late.getTime());
        assertEquals("2024-03-05", day.toISOString());
        // Rebuilding a Day from its getDate() gives an equal Day.
        assertEquals(day, new Day(day.getDate()));
    }
}
