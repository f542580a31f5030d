/*
 * Shows one child's day for a parent: today's used and allowed time, a seven-day bar chart,
 * per-app time, quiz results and, when signed in, a server-side seven-day total. onCreate builds
 * the child picker and then calls render. onResume calls render again after ThemeManager.ensure,
 * and picking another child in the spinner also re-renders for that profile. render reads
 * everything from Db for the selected profile, or closes the screen when no profile can be found.
 * It then hands off to buildWeekChart and loadCloudReport, which fetches on the io executor and
 * posts its text back to the UI thread.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.DayKey;
import com.garvatia.app.core.QuotaEngine;
import com.garvatia.app.core.TimeFmt;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.data.QuizSession;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.net.UsageApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportActivity extends Activity {
    /**
     * Caps the per-app list at this many lines; entries are taken in whatever order the map from
     * Db.usageByApp iterates.
     */
    private static final int MAX_APPS = 8;
    /**
     * Caps the listed quiz sessions; the summary line above the list still counts every session of
     * the day.
     */
    private static final int MAX_QUIZZES = 6;

    private Prefs prefs;
    private Db db;
    /**
     * Starts as the active profile from Prefs and afterwards changes only through the spinner; the
     * choice is never written back to Prefs.
     */
    private long selectedProfileId;
    /**
     * Stays false until setUpChildPicker has attached the listener, and stays false when there are
     * no profiles; onItemSelected ignores selections while it is false.
     */
    private boolean spinnerReady;
    /** The child whose cloud totals were asked for last; a late answer for another is dropped. */
    private long cloudProfileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the theme takes effect and is recorded for the
        // ThemeManager.ensure check in onResume.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        prefs = new Prefs(this);
        db = App.get().db();
        selectedProfileId = prefs.activeProfile();
        setUpChildPicker();
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // May recreate the activity when the theme changed in settings; this instance still
        // renders once more before that happens.
        ThemeManager.ensure(this);
        render();
    }

    private void setUpChildPicker() {
        List<Profile> profiles = db.profiles();
        // With no profiles the spinner gets no adapter and no listener, so the child cannot be
        // changed here.
        if (profiles.isEmpty()) return;
        List<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < profiles.size(); i++) {
            Profile p = profiles.get(i);
            names.add(p.name);
            // If the stored id matches no profile, the spinner shows the first child, but
            // selectedProfileId keeps the unmatched id and render falls back on its own.
            if (p.id == selectedProfileId) selected = i;
        }
        Spinner spinner = findViewById(R.id.reportChild);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spinnerReady) return;
                // The listener captures the same profiles list the adapter was built from, so a
                // spinner position indexes the matching profile.
                selectedProfileId = profiles.get(position).id;
                render();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinnerReady = true;
    }

    private void render() {
        Profile p = db.profile(selectedProfileId);
        // Falls back to the active profile when the selected one no longer exists; if that is
        // missing too, the screen closes instead of showing empty data.
        if (p == null) {
            p = db.profile(prefs.activeProfile());
        }
        if (p == null) {
            finish();
            return;
        }

        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        String dayKey = DayKey.of(now, tz);
        long todayStart = DayKey.startOfDay(now, tz);
        long todayEnd = DayKey.nextMidnight(now, tz);
        // Picks the weekend or weekday minute limit depending on whether today is a weekend day in
        // the device time zone.
        long dailyLimitMs = QuotaEngine.limitMs(p.weekdayMin, p.weekendMin, DayKey.isWeekend(now, tz));
        long usedMs = db.usedToday(p.id, dayKey);
        long rewardRemainingMs = db.voucherRemaining(p.id, now);
        // Remaining time combines the daily limit, today's usage and still-valid reward voucher
        // time through QuotaEngine.
        long remainingMs = QuotaEngine.remainingMs(dailyLimitMs, usedMs, rewardRemainingMs);
        // Counts vouchers created since local midnight today, not vouchers still valid.
        int vouchers = db.vouchersSince(p.id, todayStart).size();

        ((TextView) findViewById(R.id.reportSubtitle)).setText(p.name + " · " + dayKey);
        ((TextView) findViewById(R.id.reportModeHint)).setText(p.isWhitelist()
                ? "未列出的应用：完全不允许（含新下载）。只有「限时使用」的应用计入额度。"
                : "未列出的应用：允许使用，也不计时。只有「限时使用」的应用计入额度。");

        // The reward part is appended only when some voucher time remains, e.g. 15 minutes left
        // gives an extra note with 15 minutes.
        String message = "今天已用 " + TimeFmt.human(usedMs) + " / " + TimeFmt.human(dailyLimitMs)
                + "\n还可玩 " + TimeFmt.human(remainingMs)
                + (rewardRemainingMs > 0 ? ("（含奖励 " + TimeFmt.human(rewardRemainingMs) + "）") : "")
                + "\n今天获得时间券 " + vouchers + " 张";
        ((TextView) findViewById(R.id.overviewText)).setText(message);
        ((ProgressBar) findViewById(R.id.overviewBar)).setProgress(QuotaEngine.percent(usedMs, dailyLimitMs));

        buildWeekChart(p.id, now, tz);

        Map<String, Long> perApp = db.usageByApp(p.id, dayKey);
        TextView appUsage = findViewById(R.id.appUsageText);
        if (perApp.isEmpty()) {
            appUsage.setText("今天还没有使用记录");
        } else {
            StringBuilder appText = new StringBuilder();
            int appIndex = 0;
            for (Map.Entry<String, Long> entry : perApp.entrySet()) {
                // Post-increment makes the ninth entry see index 8 and stop the loop, so at most
                // MAX_APPS lines appear.
                if (appIndex++ >= MAX_APPS) break;
                if (appText.length() > 0) appText.append('\n');
                appText.append(appLabel(entry.getKey())).append(" · ")
                        .append(TimeFmt.human(entry.getValue()));
            }
            appUsage.setText(appText.toString());
        }

        // Only sessions created between local midnight today and the next midnight are included.
        List<QuizSession> sessions = db.quizSessions(p.id, todayStart, todayEnd);
        TextView studySummary = findViewById(R.id.studySummary);
        TextView quizList = findViewById(R.id.quizList);
        if (sessions.isEmpty()) {
            studySummary.setText("今天还没有做题");
            quizList.setText("孩子做一组题并答对 4 题，就能换 10 分钟");
        } else {
            int correct = 0;
            int total = 0;
            int passed = 0;
            for (QuizSession session : sessions) {
                correct += session.correct;
                total += session.total;
                if (session.passed) passed++;
            }
            studySummary.setText("做了 " + sessions.size() + " 组题，答对 "
                    + correct + "/" + total + " 题，通过 " + passed + " 组");

            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
            StringBuilder quizText = new StringBuilder();
            int quizIndex = 0;
            for (QuizSession session : sessions) {
                // Same post-increment cut-off as the app list: at most MAX_QUIZZES sessions are
                // listed.
                if (quizIndex++ >= MAX_QUIZZES) break;
                if (quizText.length() > 0) quizText.append('\n');
                quizText.append(time.format(new Date(session.createdAt))).append(" · ")
                        .append(session.total).append(" 题对 ").append(session.correct)
                        .append(session.passed ? " · 已获得奖励" : " · 未通过");
            }
            quizList.setText(quizText.toString());
        }
        // Runs on every render, so each resume or child change starts a fresh network request when
        // signed in.
        loadCloudReport(p.id);
    }

    // 显示云端 7 天使用情况（登录后才显示）
    private void loadCloudReport(long profileId) {
        final TextView cloud = findViewById(R.id.cloudReport);
        cloudProfileId = profileId;
        AuthApi auth = new AuthApi(this);
        if (!auth.isLoggedIn()) {
            cloud.setVisibility(View.GONE);
            return;
        }
        // A server id of zero or less means this profile has not been synced yet, so there is
        // nothing to request.
        long sid = db.serverId(profileId);
        if (sid <= 0) {
            cloud.setText("云端：该孩子尚未同步");
            cloud.setVisibility(View.VISIBLE);
            return;
        }
        cloud.setText("云端：正在读取…");
        cloud.setVisibility(View.VISIBLE);
        // The request runs on the shared io executor; the view reference is captured and updated
        // only through runOnUiThread.
        App.get().io().execute(() -> {
            try {
                JSONObject r = new UsageApi(this).report(sid, 7);
                long todayMs = r.optLong("todayUsedMs", 0);
                JSONArray days = r.optJSONArray("days");
                // If the response has a days array, the total is rebuilt from each day's usedMs
                // and todayUsedMs is not added; otherwise the total is just todayUsedMs. Example:
                // today 30 min and days [20, 30] min gives 50 min, while a missing array gives 30
                // min.
                long sum = todayMs;
                if (days != null) {
                    sum = 0;
                    for (int i = 0; i < days.length(); i++) {
                        JSONObject d = days.optJSONObject(i);
                        if (d != null) sum += d.optLong("usedMs", 0);
                    }
                }
                String text = "云端 7 天：今天 " + TimeFmt.human(todayMs) + "，合计 " + TimeFmt.human(sum);
                runOnUiThread(() -> { if (cloudProfileId == profileId) cloud.setText(text); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (cloudProfileId == profileId) cloud.setText("云端：读取失败"); });
            }
        });
    }

    private void buildWeekChart(long profileId, long now, TimeZone tz) {
        LinearLayout chart = findViewById(R.id.weekChart);
        // Clears the previous columns so repeated renders do not stack extra bars.
        chart.removeAllViews();
        Calendar day = Calendar.getInstance(tz);
        day.setTimeInMillis(now);
        // Steps back six days so the loop runs from six days ago up to and including today;
        // Calendar handles month and year boundaries.
        day.add(Calendar.DAY_OF_MONTH, -6); // 最近 7 天

        long[] ms = new long[7];
        String[] dateLabel = new String[7];
        String[] minLabel = new String[7];
        // Formats short weekday names in Chinese regardless of the device locale.
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("E", Locale.CHINA);
        // A 10-minute floor keeps small usage from filling the chart: a day with 5 minutes gets a
        // half-height bar when no day exceeds 10 minutes.
        long max = 10 * 60 * 1000L;
        for (int i = 0; i < 7; i++) {
            // Holds the current time of day moved to that date, not midnight, which is enough for
            // DayKey.of and the weekday label.
            long dayStart = day.getTimeInMillis();
            String key = DayKey.of(dayStart, tz);
            ms[i] = db.usedToday(profileId, key);
            // Minutes are truncated: 0 ms shows "0", 45 s shows "<1", and 150000 ms shows "2".
            if (ms[i] == 0) minLabel[i] = "0";
            else if (ms[i] < 60000) minLabel[i] = "<1";
            else minLabel[i] = String.valueOf(ms[i] / 60000);
            dateLabel[i] = weekdayFormat.format(new Date(dayStart));
            if (ms[i] > max) max = ms[i];
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        final int maxH = dp(90);
        for (int i = 0; i < 7; i++) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Width 0 with weight 1 gives each of the seven columns an equal share of the chart
            // width.
            col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            TextView min = new TextView(this);
            min.setText(minLabel[i]);
            min.setTextSize(10f);
            min.setTextColor(getColor(R.color.muted));
            min.setGravity(Gravity.CENTER_HORIZONTAL);

            View bar = new View(this);
            // Bar height scales against the busiest day, with a 3 dp minimum so empty days stay
            // visible. Example: at density 2, maxH is 180 px, so 30 min against a 60 min maximum
            // gives 90 px.
            int h = Math.max(dp(3), (int) (maxH * ms[i] / max));
            bar.setLayoutParams(new LinearLayout.LayoutParams(dp(16), h));
            bar.setBackgroundColor(ThemeManager.color(this, R.attr.ktPrimary));

            TextView date = new TextView(this);
            date.setText(dateLabel[i]);
            date.setTextSize(11f);
            date.setTextColor(getColor(R.color.muted));

            col.addView(min);
            col.addView(bar);
            col.addView(date);
            chart.addView(col);
        }
    }

    private int dp(int v) {
        // Converts dp to pixels with the screen density, rounding to the nearest pixel.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private String appLabel(String pkg) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            return getPackageManager().getApplicationLabel(info).toString();
        } catch (Exception e) {
            // Falls back to the raw package name when the app is not installed or its label cannot
            // be read.
            return pkg;
        }
    }
}
