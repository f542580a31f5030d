/*
 * Derives calendar facts from an epoch-millisecond instant in a supplied time zone: a day key
 * string, a weekend test, and the midnights that bound the local day. Each method builds its own
 * Calendar, so no state is shared between calls.
 */
package com.garvatia.app.core;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Day-boundary calculations in a given time zone. */
public final class DayKey {
    private DayKey() {}

    /** Stable yyyy-MM-dd key for the local day. */
    public static String of(long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        // Calendar.MONTH is zero-based, hence the +1; Locale.US keeps ASCII digits whatever the
        // device locale.
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Weekend is represented by Calendar.DAY_OF_WEEK in the supplied time zone. */
    public static boolean isWeekend(long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /** Returns the next local midnight. */
    public static long nextMidnight(long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        // Advancing the day before zeroing the time fields lets Calendar roll over month and year
        // ends.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Returns today's local midnight. */
    public static long startOfDay(long now, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        // Zeroing the fields in the given zone yields local midnight, not UTC midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
