/*
 * Maps the stored theme choice to one of the style resources and a matching set of fixed colors.
 * apply, called before super.onCreate, sets the style and the status and navigation bar colors,
 * and records the chosen index per activity in a weak map. ensure, called in onResume, compares
 * that record with the current preference and recreates the activity when they differ. color reads
 * an attribute from whichever theme is active, and palette returns the fixed colors for the
 * current choice.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Window;

import com.garvatia.app.R;
import com.garvatia.app.data.Prefs;

import java.util.WeakHashMap;

/**
 * 主题色系统。
 *
 * 提供 3 套配色，按用户设置通过 Activity 的 theme 生效；
 * 同时给 Java 提供一套 palette（Palette），用于代码里动态构造的颜色。
 */
public final class ThemeManager {

    /**
     * These indices are matched against Prefs.theme() and index both STYLES and NAMES, so all
     * three must stay in the same order.
     */
    public static final int MINT = 0;   // 薄荷绿（默认）
    public static final int WARM = 1;   // 暖沙橙
    public static final int SKY = 2;    // 天空蓝

    public static final String[] NAMES = {"薄荷绿", "暖沙橙", "天空蓝"};

    private static final int[] STYLES = {
            R.style.Theme_Mint, R.style.Theme_Warm, R.style.Theme_Sky};

    private ThemeManager() {
    }

    public static int current(Context context) {
        int v = new Prefs(context).theme();
        // Any stored value outside the STYLES range falls back to MINT, e.g. 3 or -1 becomes 0.
        return (v < MINT || v >= STYLES.length) ? MINT : v;
    }

    // 记录每个 Activity 上一次应用的主题，用于检测「设置里换肤后回到本页需要重建」
    private static final WeakHashMap<Activity, Integer> APPLIED
            = new WeakHashMap<>();

    /**
     * 在 super.onCreate 之前调用，按当前方案设置 Activity 主题和状态栏/导航栏颜色。
     * 同时记下应用的方案，配合 {@link #ensure} 在切换方案后重建页面。
     */
    public static void apply(Activity activity) {
        int theme = current(activity);
        // Recorded before the style is set; weak keys let destroyed activities be collected
        // without explicit removal.
        APPLIED.put(activity, theme);
        activity.setTheme(STYLES[theme]);
        Palette p = palette(activity);
        Window window = activity.getWindow();
        // Uses the palette for the same current choice, so the bars match the page background.
        window.setStatusBarColor(p.bg);
        window.setNavigationBarColor(p.bg);
    }

    /**
     * 在 onResume 调用：如果用户从设置里换了方案，当前这页还是旧主题，就重建一次。
     */
    public static void ensure(Activity activity) {
        Integer applied = APPLIED.get(activity);
        // An activity that never went through apply has no record and is left alone.
        if (applied == null) return;
        if (applied != current(activity)) {
            // Recreating runs onCreate again, which calls apply and records the new index, so
            // ensure does not loop.
            activity.recreate();
        }
    }

    /**
     * 从当前生效的 Android theme 读取语义颜色属性。
     */
    public static int color(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            return value.data;
        }
        // Used when the attribute cannot be resolved; it equals the mint primary color.
        return 0xFF17936B;
    }

    /**
     * 按当前方案返回代码里使用的颜色。
     */
    public static Palette palette(Context context) {
        Palette p = new Palette();
        // The default branch also covers any unknown value, although current only returns indices
        // within STYLES.
        switch (current(context)) {
            case WARM:  // 暖沙橙
                p.bg = 0xFFFAF7F2;
                p.bgEnd = 0xFFF0E7DA;
                p.text = 0xFF241F1A;
                p.muted = 0xFF6E6E6E;
                p.primary = 0xFFEF6C3E;
                p.onPrimary = 0xFFFFFFFF;
                p.soft = 0xFFFDEDE4;
                p.track = 0xFFF6DCCB;
                break;
            case SKY:  // 天空蓝
                p.bg = 0xFFF4F8FD;
                p.bgEnd = 0xFFE2ECFA;
                p.text = 0xFF1B2430;
                p.muted = 0xFF6E6E6E;
                p.primary = 0xFF2F7DEF;
                p.onPrimary = 0xFFFFFFFF;
                p.soft = 0xFFE6F0FF;
                p.track = 0xFFD5E4FB;
                break;
            case MINT:  // 薄荷绿
            default:
                p.bg = 0xFFF3FAF6;
                p.bgEnd = 0xFFE0F2E8;
                p.text = 0xFF1E2B25;
                p.muted = 0xFF6E6E6E;
                p.primary = 0xFF17936B;
                p.onPrimary = 0xFFFFFFFF;
                p.soft = 0xFFE4F5EC;
                p.track = 0xFFCFEADF;
                break;
        }
        return p;
    }

    /**
     * Plain mutable holder filled by palette; each call returns a new instance.
     */
    public static final class Palette {
        public int bg;
        public int bgEnd;
        public int text;
        public int muted;
        public int primary;
        public int onPrimary;
        public int soft;
        public int track;

    }
}
