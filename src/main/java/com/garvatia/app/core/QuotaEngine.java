/*
 * Pure arithmetic for daily screen-time quotas: limitMs picks weekday or weekend minutes, and
 * remainingMs adds bonus time to whatever the limit leaves. warnStage and percent turn remaining
 * or used time into a warning level and a progress value.
 */
package com.garvatia.app.core;

/** Deterministic quota math kept Android-independent. */
public final class QuotaEngine {
    public static final long MINUTE = 60L * 1000L;
    public static final int WARN_NONE = 0;
    public static final int WARN_FIVE_MIN = 1;
    public static final int WARN_ONE_MIN = 2;
    public static final int WARN_EXHAUSTED = 3;

    private QuotaEngine() {}

    /** Daily limit in milliseconds, using the weekend minutes on weekends. */
    public static long limitMs(int weekdayMin, int weekendMin, boolean weekend) {
        int minutes = weekend ? weekendMin : weekdayMin;
        return Math.max(0, minutes) * MINUTE;
    }

    public static long remainingMs(long limitMs, long usedMs, long bonusMs) {
        // Overuse clamps to zero before the bonus is added; for example, limit 60 min, used 70 and
        // bonus 10 give 10 min.
        return Math.max(0L, limitMs - usedMs) + Math.max(0L, bonusMs);
    }

    public static boolean canOpen(long remainingMs) { return remainingMs > 0L; }

    /** Stage ladder is mutually exclusive. */
    public static int warnStage(long remainingMs) {
        if (remainingMs <= 0L) return WARN_EXHAUSTED;
        if (remainingMs <= MINUTE) return WARN_ONE_MIN;
        if (remainingMs <= 5L * MINUTE) return WARN_FIVE_MIN;
        return WARN_NONE;
    }

    public static int percent(long usedMs, long totalMs) {
        // A zero or negative total reports 100 percent; otherwise the result is clamped to the
        // range 0–100.
        if (totalMs <= 0L) return 100;
        long p = usedMs * 100L / totalMs;
        if (p < 0L) return 0;
        if (p > 100L) return 100;
        return (int) p;
    }
}
