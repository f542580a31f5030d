/*
 * Accessibility service that gates apps: on each window change it checks the foreground package
 * against the active child's policy, schedule, daily quota and per-app limit, and shows
 * GateOverlay when the app may not be used.
 */
package com.garvatia.app.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.core.DayKey;
import com.garvatia.app.core.Pin;
import com.garvatia.app.core.QuotaEngine;
import com.garvatia.app.core.Schedule;
import com.garvatia.app.core.TimeFmt;
import com.garvatia.app.core.VoucherEngine;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.ui.QuizActivity;

import java.util.TimeZone;

/**
 * Window changes feed onAccessibilityEvent, which records the package in current and calls
 * evaluate. The REFRESH broadcast runs evaluate again on that same package. GateOverlay reports
 * button taps through the Callbacks methods below, and those act on current.
 */
public class GateService extends AccessibilityService implements GateOverlay.Callbacks {
    /**
     * Set true in onServiceConnected and false in onUnbind and onDestroy. It is volatile so that a
     * read from another thread sees the latest write.
     */
    public static volatile boolean connected;
    /**
     * 10 × 60,000 = 600,000 ms, which is ten minutes. onAuthPin adds it to now, and reason() lets
     * the package through while parentBypass(pkg) is still later than now.
     */
    private static final long BYPASS_MS = 10 * 60_000L;
    /**
     * Channel id used by warn for the five-minute and one-minute notices.
     */
    private static final String CHANNEL = "gate_warn";
    /** The reason for a spent daily quota, the only one a reward voucher can lift. */
    private static final String QUOTA_SPENT = "今天的时间用完了";

    /**
     * Built in onServiceConnected. evaluate and the callbacks use it without a null check; only
     * onDestroy checks it.
     */
    private GateOverlay overlay;
    /**
     * The last foreground package that did not pass. It stays null until the first such window
     * change. The refresh receiver, onAuthPin and onExit all act on it.
     */
    private String current;
    /** The launcher's package, resolved once when the service connects. */
    private String home;
    /**
     * Lets a REFRESH broadcast re-check the current package without waiting for a new window
     * change. It does nothing before current is set.
     */
    private final BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { if (current != null) evaluate(current); }
    };

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        connected = true;
        // The service is both the overlay's context and the receiver of its button callbacks.
        overlay = new GateOverlay(this, this);
        // Resolving a MAIN/HOME intent gives the default launcher's package. If nothing resolves,
        // home stays null, and passes() then exempts no launcher.
        ResolveInfo info = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        if (info != null && info.activityInfo != null) home = info.activityInfo.packageName;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending REFRESH to this receiver.
        registerReceiver(refresh, new IntentFilter("com.garvatia.app.REFRESH"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window state changes, such as an activity or dialog coming to the front, are
        // checked. Every other event type returns here.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pkg = event.getPackageName();
        // A passing package returns before current is assigned, so current keeps the last gated
        // candidate.
        if (pkg == null || passes(pkg.toString())) return;
        current = pkg.toString();
        evaluate(current);
    }

    /** Own app, launcher and system UI never trigger the gate. */
    private boolean passes(String pkg) {
        return pkg.equals(getPackageName()) || pkg.equals("com.android.systemui") || pkg.equals(home);
    }

    void evaluate(String pkg) {
        // A null reason means the package may be used now.
        String reason = reason(pkg);
        // An allowed package hides an overlay left up from an earlier package.
        if (reason == null) { if (overlay.isShowing()) overlay.hide(); return; }
        // Media of the blocked package is paused before the overlay covers it.
        MediaSessionListener.pause(pkg);
        // The fourth argument is true only for the spent-quota reason, the one case a reward
        // voucher can lift.
        overlay.show("先停一下", reason, usage(), QUOTA_SPENT.equals(reason), true, true);
    }

    /** Why the package may not be used now, or null when it may. */
    private String reason(String pkg) {
        Prefs prefs = new Prefs(this);
        long now = System.currentTimeMillis();
        // Checks run cheapest first. The gate switched off, a global pause still running, or a
        // parent bypass for this package still running each allow the app before any database
        // read.
        if (!prefs.gateEnabled() || prefs.pauseUntil() > now || prefs.parentBypass(pkg) > now) return null;
        Db db = App.get().db();
        Profile p = db.profile(prefs.activeProfile());
        // With no active child profile, nothing is gated.
        if (p == null) return null;
        int policy = db.appPolicy(p.id, pkg);
        boolean locked = db.lockedPackages(p.id).contains(pkg);
        // A blocked policy wins over everything below it, including the schedules and the tamper
        // flag.
        if (AccessPolicy.blocked(p.isWhitelist(), policy, true)) return "这个应用不允许使用";
        // An app that is not managed skips the tamper, schedule and quota checks.
        if (!AccessPolicy.managed(locked, policy, true)) return null;
        // While the tamper flag is set, every managed app is refused until a parent clears it.
        if (prefs.tampered()) return "系统时间被修改过，需要家长到「家长设置」解除";
        TimeZone zone = TimeZone.getDefault();
        int minute = Schedule.minuteOfDay(now, zone);
        // Windows are tried in the order SLEEP, SCHOOL, HOMEWORK. The first enabled window that
        // contains the minute of day gives the reason. Unsaved start and end times fall back to
        // Schedule's defaults.
        for (int kind : new int[]{Schedule.SLEEP, Schedule.SCHOOL, Schedule.HOMEWORK}) {
            if (prefs.scheduleEnabled(p.id, kind) && Schedule.inWindow(
                    prefs.scheduleStart(p.id, kind, Schedule.startMinute(kind)),
                    prefs.scheduleEnd(p.id, kind, Schedule.endMinute(kind)), minute))
                return "现在是" + Schedule.label(kind);
        }
        String day = DayKey.of(now, zone);
        // The weekend or the weekday minutes are chosen by the current day in the default zone.
        long limit = QuotaEngine.limitMs(p.weekdayMin, p.weekendMin, DayKey.isWeekend(now, zone));
        // What is left comes from the day's limit, the time used today and the voucher time still
        // usable now.
        long rem = QuotaEngine.remainingMs(limit, db.usedToday(p.id, day),
                VoucherEngine.usableMs(db.vouchers(p.id, now), now));
        // Runs before canOpen, so any managed app that reaches this point can raise the
        // five-minute or one-minute notice.
        warn(prefs, QuotaEngine.warnStage(rem), day);
        if (!QuotaEngine.canOpen(rem)) return QUOTA_SPENT;
        // A per-app limit of zero or less means the app has no limit of its own.
        int appMin = db.appLimitMinutes(p.id, pkg);
        // Only reached while total time is left. The app's own usage today is compared with appMin
        // minutes.
        if (appMin > 0 && db.usedTodayForApp(p.id, pkg, day) >= appMin * QuotaEngine.MINUTE)
            return "这个应用今天的时间用完了";
        return null;
    }

    private String usage() {
        // Reads the profile afresh rather than reusing what reason() found. It returns an empty
        // string when no child is active.
        Db db = App.get().db();
        Profile p = db.profile(new Prefs(this).activeProfile());
        if (p == null) return "";
        return "今天已用 " + TimeFmt.human(db.usedToday(p.id, DayKey.of(System.currentTimeMillis(), TimeZone.getDefault())));
    }

    /** Notifies once per stage and day. */
    private void warn(Prefs prefs, int stage, String day) {
        // Every other stage returns without notifying.
        if (stage != QuotaEngine.WARN_FIVE_MIN && stage != QuotaEngine.WARN_ONE_MIN) return;
        // Stages are compared by number. A stage is skipped when today's recorded stage is equal
        // or greater.
        if (day.equals(prefs.warnedDay()) && prefs.warnedStage() >= stage) return;
        // Recorded before posting, so another evaluate in the same day and stage returns at the
        // check above.
        prefs.setWarned(stage, day);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "时间提醒", NotificationManager.IMPORTANCE_DEFAULT));
        // Both stages use notification id 2, so the one-minute notice replaces the five-minute
        // one.
        nm.notify(2, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_guard)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(stage == QuotaEngine.WARN_ONE_MIN ? "还剩 1 分钟" : "还剩 5 分钟").build());
    }

    @Override public void onEarn() {
        // The overlay is hidden first so the quiz activity is not covered.
        overlay.hide();
        // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, QuizActivity.class).putExtra("subject", "mixed")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override public void onRequest() {
        // Re-shows the overlay as a PIN prompt with the parent-help text. This is the
        // seven-argument form of show.
        overlay.show("找家长加时", "把手机交给家长，输入家长密码", usage(), false, false, false, true);
    }

    @Override public void onParent() {
        // The ten minutes in the text match BYPASS_MS, which onAuthPin grants.
        overlay.show("家长解锁", "输入家长密码，可临时使用 10 分钟", usage(), false, false, false, true);
    }

    @Override public void onAuthPin(String pin) {
        Prefs prefs = new Prefs(this);
        // A wrong PIN keeps the overlay up and only shows the error.
        if (!Pin.matches(pin, prefs.pinSalt(), prefs.pinHash())) { overlay.showAuthError("密码不对"); return; }
        // The bypass covers only the current package, so other managed apps are still gated.
        if (current != null) prefs.setParentBypass(current, System.currentTimeMillis() + BYPASS_MS);
        overlay.hide();
    }

    @Override public void onExit() {
        // Sound from the gated app is stopped before leaving it.
        MediaSessionListener.pause(current);
        // A HOME intent with NEW_TASK brings the launcher forward from the service.
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        overlay.hide();
    }

    @Override public void onInterrupt() { }

    @Override public boolean onUnbind(Intent intent) {
        // Clears the flag as soon as the system unbinds, before any onDestroy.
        connected = false;
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        connected = false;
        // unregisterReceiver throws if the receiver was never registered, for example when
        // onServiceConnected never ran, so the exception is swallowed.
        try { unregisterReceiver(refresh); } catch (Exception ignored) { }
        // overlay is null when the service never connected.
        if (overlay != null) overlay.hide();
        super.onDestroy();
    }
}
