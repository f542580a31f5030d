/*
 * Compares how far the wall clock and the monotonic clock have moved since a saved reference pair,
 * to flag clock changes.
 */
package com.garvatia.app.core;

/** Wall/elapsed drift calculations for lightweight clock-tamper detection. */
public final class Tamper {
    /** Drift beyond two minutes counts as suspicious. */
    public static final long THRESHOLD_MS = 2L * 60L * 1000L;

    private Tamper() {}

    public static long drift(long wallNow, long monoNow, long wallRef, long monoRef) {
        // Positive drift means the wall clock advanced more than real elapsed time, as when it is
        // set forward.
        return (wallNow - wallRef) - (monoNow - monoRef);
    }

    public static boolean rebooted(long monoNow, long monoRef) {
        return monoNow < monoRef;
    }

    public static boolean suspicious(long wallNow, long monoNow, long wallRef, long monoRef) {
        // A missing reference, or a monotonic value below it as after a reboot, never counts as
        // suspicious.
        if (wallRef <= 0L || monoRef <= 0L) return false;
        if (rebooted(monoNow, monoRef)) return false;
        return Math.abs(drift(wallNow, monoNow, wallRef, monoRef)) > THRESHOLD_MS;
    }
}
