/*
 * Drives the parent home screen: each resume re-reads the active profile, shows its daily limits
 * and a status line, and lists the apps that still have an unexpired parent bypass. Buttons open
 * other parent screens. The reward button grants a ten-minute voucher after confirmation,
 * throttled by a timestamp kept in Prefs. Undoing a bypass writes zero as its expiry, sends a
 * package-scoped REFRESH broadcast and redraws the screen. Db and Prefs hold all shared state; the
 * activity itself keeps only view references.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.Voucher;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.util.Access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParentActivity extends Activity {
    private Db db;
    private Prefs prefs;
    private TextView profileView;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated layout picks up the
        // chosen theme.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_home);
        db = App.get().db();
        prefs = new Prefs(this);
        profileView = findViewById(R.id.parentProfile);
        status = findViewById(R.id.parentStatus);

        findViewById(R.id.btnChildren).setOnClickListener(v ->
                startActivity(new Intent(this, ChildrenActivity.class)));
        findViewById(R.id.btnReport).setOnClickListener(v ->
                startActivity(new Intent(this, ReportActivity.class)));
        findViewById(R.id.btnGlobalSettings).setOnClickListener(v ->
                startActivity(new Intent(this, GlobalSettingsActivity.class)));

        findViewById(R.id.btnFeedback).setOnClickListener(v ->
                startActivity(new Intent(this, FeedbackActivity.class)));

        findViewById(R.id.btnSecurity).setOnClickListener(v ->
                startActivity(new Intent(this, AccountSecurityActivity.class)));

        findViewById(R.id.btnGuide).setOnClickListener(v ->
                startActivity(new Intent(this, GuideActivity.class)));

        findViewById(R.id.btnReward).setOnClickListener(v -> grantTenMinutes());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        // Runs on every resume, so changes made in the screens opened from here show up on return.
        refresh();
    }

    /**
     * Nothing happens without an active profile. The throttle compares wall-clock now with the
     * last grant, so a grant at 10:00:00 blocks another until 10:00:30. The timestamp is written
     * only on confirm, so a cancelled dialog starts no wait.
     */
    private void grantTenMinutes() {
        Profile p = db.profile(prefs.activeProfile());
        if (p == null) return;
        // Throttle repeated grants to one per 30 seconds
        if (System.currentTimeMillis() - prefs.lastGrant() < 30000L) {
            Toast.makeText(this, "刚加过，请等 30 秒再加", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("给 " + p.name + " 加 10 分钟？")
                .setMessage("这会立即增加可玩时间，2 小时后过期。")
                .setPositiveButton("加 10 分钟", (d, w) -> {
                    // Ten minutes, tagged PARENT, starting now, with a lifetime of 2 * 3600_000 =
                    // 7,200,000 ms, which is the two hours the dialog promises.
                    db.addVoucher(p.id, 10, Voucher.SOURCE_PARENT, System.currentTimeMillis(), 2 * 3600_000L);
                    prefs.setLastGrant(System.currentTimeMillis());
                    Toast.makeText(this, "已给 " + p.name + " 加 10 分钟", Toast.LENGTH_SHORT).show();
                    refresh();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Preselects the stored theme index. Picking one saves it, and recreate() rebuilds the
     * activity so onCreate applies the new theme.
     */
    private void chooseTheme() {
        final int cur = prefs.theme();
        new AlertDialog.Builder(this).setTitle("主题配色")
                .setSingleChoiceItems(ThemeManager.NAMES, cur, (d, which) -> {
                    prefs.setTheme(which);
                    d.dismiss();
                    recreate();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * With no active profile the screen closes. Status checks run in priority order: time
     * tampering, then accessibility service off, then enabled but not connected. Only the first
     * match is shown, and any of them turns the text orange.
     */
    private void refresh() {
        Profile p = db.profile(prefs.activeProfile());
        if (p == null) { finish(); return; }
        profileView.setText("当前孩子：" + p.name + " · 工作日 " + p.weekdayMin + " 分钟 / 周末 " + p.weekendMin + " 分钟");

        StringBuilder sb = new StringBuilder();
        boolean warn = false;
        if (prefs.tampered()) {
            sb.append("检测到系统时间被修改，管控已锁定，请到「家长设置」解除。");
            warn = true;
        } else if (!Access.accessibilityOn(this)) {
            sb.append("无障碍服务未开启，时间限制不会生效。");
            warn = true;
        } else if (!Access.accessibilityReady(this)) {
            sb.append("无障碍已开启但服务未连接，限制可能失效。请到「权限与状态」重新关闭再打开。");
            warn = true;
        } else {
            sb.append("管控运行中。");
        }
        status.setText(sb.toString());
        status.setTextColor(warn ? getColor(R.color.orange) : ThemeManager.color(this, R.attr.ktText));

        renderBypasses();
    }

    /**
     * Rebuilds the list on every call, so removeAllViews must come first or rows would pile up on
     * each resume. Keys are sorted for a stable order, and the title and list are hidden when the
     * map is empty.
     */
    private void renderBypasses() {
        LinearLayout list = findViewById(R.id.bypassList);
        TextView title = findViewById(R.id.bypassTitle);
        Map<String, Long> bypasses = prefs.parentBypasses();
        list.removeAllViews();
        if (bypasses.isEmpty()) {
            title.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            return;
        }
        title.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        long now = System.currentTimeMillis();
        List<String> keys = new ArrayList<>(bypasses.keySet());
        Collections.sort(keys);
        int i = 0;
        for (String pkg : keys) {
            Long until = bypasses.get(pkg);
            // A missing expiry counts as 0, so it always lands below now and is skipped.
            long rem = (until == null ? 0L : until) - now;
            // Skip expired bypasses
            if (rem <= 0) continue;
            // Over 23 hours left shows the all-day text. Otherwise minutes are floored then
            // incremented: 150,000 ms left gives 150000 / 60000 + 1 = 3.
            String expire = rem > 23 * 3600_000L ? "今天都不拦" : "还剩 " + (rem / 60_000L + 1) + " 分钟";

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView name = new TextView(this);
            name.setText(appLabel(pkg));
            name.setTextColor(ThemeManager.color(this, R.attr.ktText));
            name.setTextSize(15);
            text.addView(name);
            TextView sub = new TextView(this);
            sub.setText(expire);
            sub.setTextColor(getColor(R.color.muted));
            sub.setTextSize(12);
            text.addView(sub);
            row.addView(text);

            TextView undo = new TextView(this);
            undo.setText("恢复管控");
            undo.setTextColor(ThemeManager.color(this, R.attr.ktPrimary));
            undo.setTextSize(13);
            undo.setPadding(dp(12), dp(6), dp(12), dp(6));
            undo.setOnClickListener(v -> {
                // An expiry of 0 is already past, so the entry counts as expired. The broadcast is
                // limited to this app's own package.
                prefs.setParentBypass(pkg, 0L);
                sendBroadcast(new Intent("com.garvatia.app.REFRESH").setPackage(getPackageName()));
                Toast.makeText(this, "已恢复管控", Toast.LENGTH_SHORT).show();
                refresh();
            });
            row.addView(undo);
            // Divider between consecutive rows
            if (i > 0) {
                View line = new View(this);
                line.setBackgroundColor(getColor(R.color.divider));
                list.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            list.addView(row);
            i++;
        }
    }

    /**
     * Falls back to the raw package name when the package is not installed or its label cannot be
     * read.
     */
    private String appLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    /**
     * Converts dp to pixels: 16 dp at density 2.75 gives round(44.0) = 44 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
