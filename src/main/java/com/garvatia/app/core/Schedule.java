/*
 * Defines three fixed daily windows as minutes from local midnight: sleep 21:30–07:00, school
 * 08:00–16:00 and homework 19:00–20:30. Each window has a label and display text. minuteOfDay
 * converts a timestamp in a given zone into the minute that inWindow tests against a window's
 * bounds.
 */
package com.garvatia.app.core;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Minute-of-day schedule calculations with overnight-window support. */
public final class Schedule {
    public static final int NONE = 0;
    public static final int SLEEP = 1;
    public static final int SCHOOL = 2;
    public static final int HOMEWORK = 3;

    private Schedule() {}

    public static int startMinute(int kind) {
        if (kind == SLEEP) return 21 * 60 + 30;
        if (kind == SCHOOL) return 8 * 60;
        if (kind == HOMEWORK) return 19 * 60;
        return 0;
    }

    public static int endMinute(int kind) {
        if (kind == SLEEP) return 7 * 60;
        if (kind == SCHOOL) return 16 * 60;
        if (kind == HOMEWORK) return 20 * 60 + 30;
        return 0;
    }

    public static String label(int kind) {
        if (kind == SLEEP) return "睡觉时间";
        if (kind == SCHOOL) return "上学时间";
        if (kind == HOMEWORK) return "作业时间";
        return "";
    }

    public static String rangeText(int kind) { return rangeText(startMinute(kind), endMinute(kind)); }

    public static String rangeText(int start, int end) { return clock(start) + "–" + clock(end); }

    /** A zero-length window is empty; start after end wraps past midnight. */
    public static boolean inWindow(int start, int end, int minute) {
        if (start == end) return false;
        // The end is exclusive: school contains minute 480 but not minute 960.
        if (start < end) return minute >= start && minute < end;
        // Overnight windows wrap; for example, sleep (1290–420) contains 1380 and 300 but not 720.
        return minute >= start || minute < end;
    }

    public static boolean inWindow(int kind, int minuteOfDay) {
        // NONE is rejected before lookup; unknown kinds map to 0–0, which inWindow treats as
        // empty.
        if (kind == NONE) return false;
        return inWindow(startMinute(kind), endMinute(kind), minuteOfDay);
    }

    /** Convert an absolute timestamp to minutes from local midnight. */
    public static int minuteOfDay(long millis, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static String clock(int minute) {
        // Formats a minute count as HH:MM, e.g. 1290 becomes "21:30"; rangeText joins two of these
        // with an en dash.
        return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
    }
}
