/*
 * Formats durations as Chinese text or as a minutes:seconds countdown.
 */
package com.garvatia.app.core;

import java.util.Locale;

/** Chinese-facing duration formatter. */
public final class TimeFmt {
    private TimeFmt() {}

    /** Format milliseconds as N 分钟 / N 小时 / N 小时 M 分. */
    public static String human(long millis) {
        if (millis <= 0L) return "0 分钟";
        long minutes = millis / 60000L;
        // Positive values under one minute give "不到 1 分钟"; for example, 5,400,000 ms is 90 minutes
        // and gives "1 小时 30 分".
        if (minutes <= 0L) return "不到 1 分钟";
        long hours = minutes / 60L;
        long remainder = minutes % 60L;
        if (hours > 0L) return remainder == 0L ? hours + " 小时" : hours + " 小时 " + remainder + " 分";
        return remainder + " 分钟";
    }

    /** mm:ss countdown without leading hour digits. */
    public static String clock(long millis) {
        long safe = millis < 0L ? 0L : millis;
        // Minutes do not wrap at 60, so 3,725,000 ms gives "62:05"; negative input shows "0:00".
        return String.format(Locale.US, "%d:%02d", safe / 60000L, (safe / 1000L) % 60L);
    }
}
