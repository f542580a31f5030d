/*
 * Static checks of whether the system settings and permissions the app relies on are currently
 * granted: accessibility, usage-stats access and exemption from battery optimisation. Each check
 * reads live system state on every call and returns false when the needed service or setting is
 * unavailable.
 */
package com.garvatia.app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import com.garvatia.app.service.GateService;

/** 各项系统能力的“开关是否已开”判定。 */
public final class Access {
    private Access() {}

    /** 本应用的无障碍服务是否启用。 */
    public static boolean accessibilityOn(Context ctx) {
        int enabled;
        // Any exception while reading the global switch is treated as off.
        try {
            enabled = Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        } catch (Exception e) {
            return false;
        }
        if (enabled != 1) return false;
        String list = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting holds entries of the form package/class, so matching "package/" accepts any
        // service belonging to this package.
        return list != null && list.contains(ctx.getPackageName() + "/");
    }

    /**
     * 无障碍是否“就绪”：开关已开**且**服务已真正连接。
     */
    public static boolean accessibilityReady(Context ctx) {
        // The switch alone is not enough; GateService's static connected flag must also be set.
        return accessibilityOn(ctx) && GateService.connected;
    }

    /** 使用情况访问是否授予。 */
    public static boolean usageAccessOn(Context ctx) {
        AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) return false;
        int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName());
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and every other mode return false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** 是否已加入电池优化白名单。 */
    public static boolean batteryIgnored(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }
}
