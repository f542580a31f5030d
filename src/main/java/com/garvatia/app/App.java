/*
 * Holds the process-wide database and a single-thread IO executor, resets all modes once on a
 * fresh install, and watches activity lifecycles to tell when the app comes to the front. Each
 * time it does, a logged-in user gets a task on the IO thread. That task first refreshes the token
 * if it is near expiry, then runs a sync at most once per five minutes. The foreground flag is set
 * on the first resume and cleared only when no activities remain started, so moving between the
 * app's own screens does not trigger the work again.
 */
package com.garvatia.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.net.ApiException;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.net.SyncService;
import com.garvatia.app.net.TokenStore;
import com.garvatia.app.util.TamperGuard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Process-wide singletons (database/IO).
 *
 * Also runs a tiny foreground signal: when the app comes to the front it
 * silently refreshes the login token if near expiry and runs a sync.
 * Throttled so the sync only does real work once every five minutes.
 */
public class App extends Application {
    private static App instance;
    private Db db;
    /**
     * One thread runs tasks in order, so each task refreshes before it syncs, and
     * lastForegroundSync is touched only from this thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // Foreground sync is throttled to once per this many milliseconds; a token
    // refresh kicks in shortly before expiry regardless.
    private static final long SYNC_THROTTLE_MS = 5 * 60_000L;
    private static final long REFRESH_MARGIN_MS = 5 * 60_000L;

    /**
     * Starts at zero, so the first foreground after launch always passes the throttle check.
     */
    private long lastForegroundSync;
    private int startedActivities;
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        db = new Db(this);
        // Reset every profile mode once, on the first run after install or a data wipe.
        Prefs prefs = new Prefs(this);
        if (!prefs.policyDefaultsApplied()) {
            db.setAllModes(Profile.MODE_BLACKLIST);
            prefs.setPolicyDefaultsApplied(true);
        }
        TamperGuard.check(this);
        registerActivityLifecycleCallbacks(new LifecycleWatcher());
    }

    public static App get() { return instance; }

    public Db db() { return db; }

    public ExecutorService io() { return io; }

    private void onForeground() {
        AuthApi auth = new AuthApi(this);
        if (!auth.isLoggedIn()) return;
        io.execute(() -> {
            try {
                TokenStore store = new TokenStore(this);
                // A failed refresh is swallowed, and the sync below still runs with the existing
                // token.
                if (needsRefresh(store.token())) {
                    // Roll the token forward before it lapses.
                    new AuthApi(this).refresh();
                }
            } catch (ApiException ignored) {
                // Keep the existing token.
            }
            long now = System.currentTimeMillis();
            // Example: with a last sync at t, a foreground at t+180000 is skipped because 180000 <
            // 300000, while one at t+300000 runs.
            if (now - lastForegroundSync < SYNC_THROTTLE_MS) return;
            try {
                new SyncService(this).syncNow();
                // Set only after a successful sync, so a failed one is retried on the next
                // foreground.
                lastForegroundSync = now;
            } catch (ApiException ignored) {
                // Try again on the next foreground.
            }
        });
    }

    /** True when the JWT expires within the refresh margin (or is unreadable). */
    private boolean needsRefresh(String token) {
        // No stored token means nothing to refresh, while a malformed token is treated as due for
        // refresh.
        if (token == null || token.isEmpty()) return false;
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return true;
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            JSONObject obj = new JSONObject(new String(payload, "UTF-8"));
            // The JWT exp is in seconds, so it is scaled to milliseconds. A missing exp gives 0,
            // which counts as needing a refresh.
            long expMs = obj.optLong("exp", 0) * 1000L;
            if (expMs <= 0) return true;
            // Example: exp 240 s ahead gives 240000 < 300000, so it is refreshed.
            return expMs - System.currentTimeMillis() < REFRESH_MARGIN_MS;
        } catch (Exception e) {
            return true;
        }
    }

    private final class LifecycleWatcher implements ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) {}

        @Override public void onActivityStarted(Activity a) { startedActivities++; }

        @Override public void onActivityResumed(Activity a) {
            // Later resumes while already in the foreground do not queue another task.
            if (!foreground) {
                foreground = true;
                onForeground();
            }
        }

        @Override public void onActivityPaused(Activity a) {}

        @Override public void onActivityStopped(Activity a) {
            startedActivities--;
            // Clamping keeps the count from going negative.
            if (startedActivities <= 0) {
                startedActivities = 0;
                foreground = false;
            }
        }

        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

        @Override public void onActivityDestroyed(Activity a) {}
    }
}
