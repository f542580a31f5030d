/*
 * Home screen for the active child profile: shows remaining play time in a ring, usage against the
 * daily limit, and the quiz reward rule. On a first launch with no profiles and setup not done, it
 * hands off to intro or onboarding and finishes. Otherwise it seeds default profiles, marks setup
 * done, starts MonitorService in the foreground and checks whether the app version changed. The
 * parent page is gated behind a PIN screen, and switching to a profile that has a child PIN is
 * gated too. `pendingAction` and `pendingProfileId` carry the user's choice across to
 * onActivityResult. onResume re-runs the tamper check, refreshes the display and warns once when
 * accessibility is off.
 */
package com.garvatia.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.DayKey;
import com.garvatia.app.core.QuestionBank;
import com.garvatia.app.core.QuotaEngine;
import com.garvatia.app.core.TimeFmt;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.service.MonitorService;
import com.garvatia.app.ui.widget.TimeRingView;
import com.garvatia.app.util.Access;
import com.garvatia.app.util.TamperGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends Activity {
    private Db db;
    private Prefs prefs;
    private TimeRingView ring;
    private TextView usageText;
    private TextView profileName;
    private TextView switchButton;
    /**
     * -1 means no pending switch. It is set when a profile is picked and cleared by
     * switchToPending.
     */
    private long pendingProfileId = -1;

    // 高级操作须家长 PIN；切换到有 PIN 的档案须驾驶舱 PIN
    private int pendingAction; // 0=切换档案, 1=家长
    /**
     * The two request codes let onActivityResult tell a parent-PIN result from a child-PIN result.
     */
    private static final int REQ_PIN = 21;
    private static final int REQ_CHILD_PIN = 22;
    private static final int ACTION_PARENT = 1;
    /**
     * Limits the accessibility warning in onResume to once per activity instance instead of on
     * every resume.
     */
    private boolean permDialogShown;

    @Override protected void onCreate(Bundle state) {
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        db = App.get().db();
        prefs = new Prefs(this);
        // The guide opens on top, but setup below still continues.
        if ("guide".equals(getIntent().getStringExtra("open")))
            startActivity(new Intent(this, GuideActivity.class));
        profileName = findViewById(R.id.profileName);
        usageText = findViewById(R.id.usageText);
        ring = findViewById(R.id.ring);
        // Ring colours are read from theme attributes, so they follow the current theme.
        ring.setColors(ThemeManager.color(this, R.attr.ktTrack), ThemeManager.color(this, R.attr.ktPrimary));
        switchButton = findViewById(R.id.btnSwitch);
        // 点孩子头像 / 名字 → 进儿童空间
        View.OnClickListener openChild = v -> startActivity(new Intent(this, ChildHomeActivity.class));
        TextView avatar = findViewById(R.id.avatarView);
        avatar.setOnClickListener(openChild);
        profileName.setOnClickListener(openChild);
        switchButton.setOnClickListener(v -> chooseProfile());
        findViewById(R.id.btnQuizTest).setOnClickListener(v -> openQuiz());
        findViewById(R.id.btnParent).setOnClickListener(v -> protect(ACTION_PARENT));
        // A long press on the title is a second route to the same PIN-gated parent page.
        findViewById(R.id.title).setOnLongClickListener(v -> { protect(ACTION_PARENT); return true; });
        // 首次进入且没有孩子：看过介绍则进引导，否则先看介绍
        if (db.profiles().isEmpty() && !prefs.setupDone()) {
            startActivity(new Intent(this, prefs.introSeen() ? OnboardingActivity.class : IntroActivity.class));
            // Finishing removes this screen, so Back from the intro does not land on an empty
            // home.
            finish();
            return;
        }
        // Reached when profiles exist or setup was already done. If setup is done but the list is
        // empty, defaults are seeded.
        ensureProfiles();
        if (!prefs.setupDone()) prefs.setSetupDone(true);
        startGuard();
        askNotificationPermission();
        checkUpdateAccessibility();
        // The first refresh is delayed by 1.5 s; onResume also refreshes immediately.
        ring.postDelayed(this::refresh, 1500);
    }

    /** 选学科：按孩子年级列出有题库的学科。 */
    private void openQuiz() {
        Profile p = db.profile(prefs.activeProfile());
        // With no active profile, the subject list is built for grade 4.
        int grade = p == null ? 4 : p.grade;
        boolean en = QuestionBank.has(this, "english", grade);
        boolean zh = QuestionBank.has(this, "chinese", grade);
        List<String> subjects = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Mixed and math are always offered, and English or Chinese only if a bank exists for the
        // grade. Both lists grow in step, so `which` indexes `subjects` directly.
        subjects.add("mixed"); names.add("混合练习");
        subjects.add("math"); names.add("数学");
        if (en) { subjects.add("english"); names.add("英语"); }
        if (zh) { subjects.add("chinese"); names.add("语文"); }
        new AlertDialog.Builder(this)
                .setTitle("想做哪一科？")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    startActivity(new Intent(this, QuizActivity.class)
                            .putExtra("subject", subjects.get(which)));
                })
                .setNegativeButton("取消", null).show();
    }

    /** App 更新后系统会关掉无障碍，得再提醒一次。 */
    private void checkUpdateAccessibility() {
        int cur;
        // If the version code cannot be read, the whole check is skipped.
        try { cur = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return; }
        int last = prefs.lastVersion();
        // The new version is saved before the comparison, so each version change prompts at most
        // once.
        prefs.setLastVersion(cur);
        if (last == 0 || last == cur) return; // 首次安装或版本未变时不提醒
        // After 2.5 s accessibility is checked again, and the dialog appears only if it is still
        // off.
        ring.postDelayed(() -> {
            if (Access.accessibilityReady(this)) return;
            new AlertDialog.Builder(this)
                    .setTitle("更新后需要重新开启")
                    .setMessage("系统在 App 更新后会关闭无障碍服务，时间限制会暂时失效。\n"
                            + "请到「家长页面 → 权限与状态」重新打开「孩时」。")
                    .setPositiveButton("去开启", (d, w) -> startActivity(new Intent(this, GuideActivity.class)))
                    .setNegativeButton("稍后", null)
                    .show();
        }, 2500);
    }

    private void startGuard() {
        Intent s = new Intent(this, MonitorService.class);
        // A failure to start the service is swallowed, and the screen carries on without it.
        try { startForegroundService(s); } catch (Exception ignored) { }
    }

    /** Android 13+ 未授予通知权限时申请。 */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        try { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71); }
        catch (Exception ignored) { }
    }

    @Override protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        // The tamper check runs on every resume, before the screen refreshes.
        TamperGuard.check(this);
        refresh();
        if (!permDialogShown && !Access.accessibilityReady(this)) {
            permDialogShown = true;
            new AlertDialog.Builder(this)
                    .setTitle("管控没有生效")
                    .setMessage("无障碍服务被关闭了，时间限制不会生效。\n请到「权限与状态」重新开启。")
                    .setPositiveButton("去开启", (d, w) -> startActivity(new Intent(this, GuideActivity.class)))
                    .setNegativeButton("稍后", null)
                    .show();
        }
    }

    private void ensureProfiles() {
        List<Profile> list = db.profiles();
        if (list.isEmpty()) {
            // 没有档案时预置两个默认档案
            long now = System.currentTimeMillis();
            long a = db.insertProfile("四年级", 4, 0, 0, 45, 90, now);
            db.insertProfile("初二", 8, 0, 0, 60, 120, now);
            // Only the first seeded profile becomes active.
            prefs.setActiveProfile(a);
        } else if (prefs.activeProfile() <= 0) prefs.setActiveProfile(list.get(0).id);
    }

    private void protect(int action) {
        // Stored before the PIN screen opens, so the result handler knows what to open.
        pendingAction = action;
        startActivityForResult(new Intent(this, PinActivity.class)
                .putExtra("mode", PinActivity.MODE_CHECK), REQ_PIN);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled or failed PIN leaves the pending state unchanged.
        if (res != RESULT_OK) return;
        if (req == REQ_CHILD_PIN) { switchToPending(); return; }   // 驾驶舱 PIN 通过 → 完成切换
        if (req == REQ_PIN) {
            // With a parent action, openPending runs: it opens the parent page only for
            // ACTION_PARENT and then resets `pendingAction` to 0.
            if (pendingAction == 0 && pendingProfileId > 0) switchToPending();
            else openPending();
        }
    }

    private void switchToPending() {
        // Ids of 0 or less are ignored, but the pending id is always cleared and the screen
        // refreshed.
        if (pendingProfileId > 0) prefs.setActiveProfile(pendingProfileId);
        pendingProfileId = -1;
        refresh();
    }

    private void openPending() {
        if (pendingAction == ACTION_PARENT) startActivity(new Intent(this, ParentActivity.class));
        pendingAction = 0;
    }

    private void chooseProfile() {
        List<Profile> list = db.profiles();
        // With fewer than two profiles nothing happens, which matches the switch button being
        // hidden.
        if (list.size() < 2) return; // 只有一个孩子，无需切换
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Profile p = list.get(i);
            names[i] = p.hasChildPin() ? p.name : p.name + "（无密码）";
        }
        new AlertDialog.Builder(this).setTitle("你是谁呀？")
                .setItems(names, (d, which) -> {
                    Profile p = list.get(which);
                    // Stored so switchToPending knows the target, whether it runs directly or
                    // after the child PIN check.
                    pendingProfileId = p.id;
                    // 该档案设了驾驶舱口令且开了孩子验证 → 要求输对才能切换到它；
                    // 否则直接切换。
                    Intent i = new Intent(this, PinActivity.class);
                    if (p.hasChildPin() && prefs.childAuthEnabled()) {
                        // The profile id tells PinActivity whose PIN to check.
                        i.putExtra("child_profile", p.id);
                        startActivityForResult(i, REQ_CHILD_PIN);
                    } else {
                        switchToPending();
                    }
                })
                .show();
    }

    private void refresh() {
        Profile p = db.profile(prefs.activeProfile());
        if (p == null) return;
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        String day = DayKey.of(now, zone);
        boolean weekend = DayKey.isWeekend(now, zone);
        // The limit comes from either the weekday or the weekend minutes of the profile.
        long limit = QuotaEngine.limitMs(p.weekdayMin, p.weekendMin, weekend);
        long used = db.usedToday(p.id, day);
        // Reward time still unused at `now`.
        long voucher = db.voucherRemaining(p.id, now);
        long rem = QuotaEngine.remainingMs(limit, used, voucher);

        profileName.setText(p.name);
        ((TextView) findViewById(R.id.avatarView))
                .setText(ChildHomeActivity.avatarOf(this, p.id));
        // 单孩家庭不显示切换按钮
        switchButton.setVisibility(db.profiles().size() >= 2 ? View.VISIBLE : View.GONE);
        String bankText = voucher > 0 ? " · 奖励 " + TimeFmt.human(voucher) : "";
        // Rounded to the nearest minute: 90,000 ms is 1.5 minutes and shows as 2. A negative
        // remainder shows as 0.
        long minutes = Math.max(0, Math.round(rem / 60_000.0));
        // Remaining time as a share of limit plus reward. For example, 900,000 ms left of a
        // 2,700,000 ms limit with no reward gives 33. The max(1, …) prevents division by zero when
        // both are 0, and the result is clamped to 0–100.
        int remainingPercent = (int) Math.max(0, Math.min(100, rem * 100 / Math.max(1, limit + voucher)));
        ring.setData(String.valueOf(minutes), rem <= 0 ? "今天玩完啦" : "今天还能玩",
                remainingPercent);
        usageText.setText("已用 " + TimeFmt.human(used) + " / 每日 " + TimeFmt.human(limit) + bankText);
        // 答题换时长的规则
        ((TextView) findViewById(R.id.quizHint)).setText("答对 " + prefs.quizPass(p.id)
                + " 题，换 " + prefs.quizReward(p.id) + " 分钟");
        // 无障碍未开 → 顶部提示
        TextView banner = findViewById(R.id.permBanner);
        // The banner shows only while accessibility is off; its click listener is set again on
        // every refresh.
        banner.setVisibility(Access.accessibilityReady(this) ? View.GONE : View.VISIBLE);
        banner.setOnClickListener(v -> startActivity(new Intent(this, GuideActivity.class)));
    }
}
