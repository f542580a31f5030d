/*
 * Foreground service that counts usage: every tick it reads the foreground app from
 * UsageStatsManager, adds the elapsed time to the active child's usage and upload queue, draws
 * reward vouchers once the daily quota is spent, uploads queued data when logged in, and alerts
 * the parent when the gate's accessibility service stops working.
 */
package com.garvatia.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.core.DayKey;
import com.garvatia.app.core.QuotaEngine;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.net.RewardSync;
import com.garvatia.app.net.UsageSync;
import com.garvatia.app.ui.MainActivity;
import com.garvatia.app.util.Access;

import java.util.TimeZone;

public class MonitorService extends Service {
    public static volatile boolean running;
    static final long TICK_MS = 15_000L;
    private static final int UPLOAD_EVERY = 20;
    private static final String CHANNEL = "guard";
    private static final String ALERT_CHANNEL = "guard_alert";
    private static final int ALERT_ID = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastTick;
    private int ticks;
    /** Whether the alert for the current guard failure has been posted. */
    private boolean alerted;
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            tick(System.currentTimeMillis());
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_guard)
                .setContentTitle(getString(R.string.app_name)).setContentText("正在守护").setOngoing(true).build());
        running = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        handler.removeCallbacks(loop);
        lastTick = SystemClock.elapsedRealtime();
        handler.postDelayed(loop, TICK_MS);
        return START_STICKY;
    }

    /** Counts the time since the last tick against the foreground app. */
    void tick(long now) {
        // Measured on the monotonic clock, so wall-clock changes do not count as play.
        long mono = SystemClock.elapsedRealtime();
        long elapsed = Math.min(mono - lastTick, 2 * TICK_MS);
        lastTick = mono;
        Prefs prefs = new Prefs(this);
        if (!prefs.gateEnabled() || elapsed <= 0) return;
        alertIfUnguarded();
        PowerManager pm = getSystemService(PowerManager.class);
        boolean screenOn = pm == null || pm.isInteractive();
        if (!screenOn && !prefs.quietGuard()) return;
        Db db = App.get().db();
        Profile p = db.profile(prefs.activeProfile());
        String pkg = foreground(now);
        if (p != null && pkg != null && !pkg.equals(getPackageName())
                && AccessPolicy.managed(false, db.appPolicy(p.id, pkg), true)) {
            TimeZone zone = TimeZone.getDefault();
            String day = DayKey.of(now, zone);
            long limit = QuotaEngine.limitMs(p.weekdayMin, p.weekendMin, DayKey.isWeekend(now, zone));
            long before = db.usedToday(p.id, day);
            db.addUsage(p.id, pkg, day, elapsed);
            db.enqueueUsage(p.id, pkg, day, db.usedTodayForApp(p.id, pkg, day), now);
            // Time beyond the daily quota is drawn from reward vouchers.
            long over = Math.min(elapsed, before + elapsed - limit);
            if (over > 0) db.consumeVouchers(p.id, over, now);
            // With the screen off, an app out of time keeps no sound going.
            if (!screenOn && QuotaEngine.remainingMs(limit, before + elapsed, db.voucherRemaining(p.id, now)) <= 0)
                MediaSessionListener.pause(pkg);
        }
        if (++ticks % UPLOAD_EVERY == 0 && new AuthApi(this).isLoggedIn()) {
            App.get().io().execute(() -> {
                try { new UsageSync(this).upload(); new RewardSync(this).upload(); } catch (Exception ignored) { }
            });
        }
    }

    /**
     * Alerts once per failure while the gate's accessibility service is not working, and cancels
     * the alert when it is back.
     */
    private void alertIfUnguarded() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Access.accessibilityReady(this)) {
            if (alerted) nm.cancel(ALERT_ID);
            alerted = false;
            return;
        }
        if (alerted) return;
        alerted = true;
        nm.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL, "管控失效提醒", NotificationManager.IMPORTANCE_DEFAULT));
        Intent guide = new Intent(this, MainActivity.class).putExtra("open", "guide").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(ALERT_ID, new Notification.Builder(this, ALERT_CHANNEL).setSmallIcon(R.drawable.ic_stat_guard)
                .setContentTitle(getString(R.string.app_name)).setContentText("时间限制已失效，点此打开设置引导")
                .setContentIntent(PendingIntent.getActivity(this, 0, guide, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build());
    }

    /** The package of the last activity resumed in the past hour, or null. */
    private String foreground(long now) {
        UsageStatsManager usm = getSystemService(UsageStatsManager.class);
        if (usm == null) return null;
        UsageEvents events = usm.queryEvents(now - 3600_000L, now);
        UsageEvents.Event e = new UsageEvents.Event();
        String pkg = null;
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(e);
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) pkg = e.getPackageName();
            else if (e.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && e.getPackageName().equals(pkg)) pkg = null;
        }
        return pkg;
    }

    @Override public void onDestroy() {
        running = false;
        handler.removeCallbacks(loop);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
