/*
 * Aggregates voucher lists: usableMs sums the time usable vouchers still hold, and firstUsable
 * chooses the next voucher to draw from.
 */
package com.garvatia.app.core;

import java.util.List;

/** Pure helpers over vouchers. */
public final class VoucherEngine {
    private VoucherEngine() {}

    public static long usableMs(List<Voucher> vouchers, long now) {
        long total = 0L;
        for (Voucher v : vouchers) if (v.isUsable(now)) total += v.remainingMs();
        return total;
    }

    /** Usable voucher expiring first; ties go to the earliest created. */
    public static Voucher firstUsable(List<Voucher> vouchers, long now) {
        Voucher best = null;
        for (Voucher v : vouchers) {
            if (!v.isUsable(now)) continue;
            // Strict comparisons keep the earlier list entry on a full tie; null is returned when
            // no voucher is usable.
            if (best == null || v.expiresAt < best.expiresAt
                    || (v.expiresAt == best.expiresAt && v.createdAt < best.createdAt)) best = v;
        }
        return best;
    }
}
