/*
 * Compares the current wall-clock time and time since boot with the previous sample stored in
 * Prefs, using Tamper.suspicious.
 */
package com.garvatia.app.util;

import android.content.Context;
import android.os.SystemClock;

import com.garvatia.app.core.Tamper;
import com.garvatia.app.data.Prefs;

/**
 * 用系统时钟 + 开机计时做时间篡改检测。
 * 可疑则持久置上篡改标记，并记录本次时钟样本；返回当前标记。
 */
public final class TamperGuard {
    private TamperGuard() {}

    public static boolean check(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        boolean suspicious = Tamper.suspicious(wall, elapsed,
                prefs.lastWall(), prefs.lastElapsed());
        // The flag is only set here; it stays until a parent clears it in GlobalSettingsActivity.
        if (suspicious) prefs.setTampered(true);
        // The sample is saved after the comparison, so the next call is measured against this one.
        prefs.setClockSample(wall, elapsed);
        return prefs.tampered();
    }
}
