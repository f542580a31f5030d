/*
 * Holds one grant of extra minutes along with its creation time, its expiry and the milliseconds
 * already consumed. A voucher is usable only while it is unexpired and still has time left.
 */
package com.garvatia.app.core;

/** A time voucher with its consumption state. */
public final class Voucher {
    public static final String SOURCE_QUIZ = "QUIZ";
    public static final String SOURCE_PARENT = "PARENT";
    public static final String SOURCE_POINTS = "POINTS";

    public final long id;
    public final int minutes;
    public final long createdAt;
    public final long expiresAt;
    public final long consumedMs;

    public Voucher(long id, int minutes, long createdAt, long expiresAt, long consumedMs) {
        this.id = id;
        this.minutes = minutes;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.consumedMs = consumedMs;
    }

    /**
     * The 60L makes the multiplication long, avoiding int overflow for large minute counts.
     */
    public long totalMs() { return minutes * 60L * 1000L; }

    public long remainingMs() {
        long r = totalMs() - consumedMs;
        return r <= 0L ? 0L : r;
    }

    /**
     * Expiry is inclusive: when now equals expiresAt, the voucher is already expired.
     */
    public boolean isExpired(long now) { return now >= expiresAt; }

    public boolean isUsable(long now) { return !isExpired(now) && remainingMs() > 0L; }
}
