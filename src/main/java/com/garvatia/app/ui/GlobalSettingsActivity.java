/*
 * Binds global switches kept in Prefs to checkboxes and buttons, and redraws all shown state in
 * refresh, which runs at creation, on every resume and after the pause buttons. Checkbox listeners
 * write straight to Prefs. refresh rereads Prefs, the login state, the number of profiles, the
 * accessibility state and MonitorService.running to rebuild the labels and a health summary. A
 * theme choice is saved, and the activity then recreates itself so the new theme is applied.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.service.MonitorService;
import com.garvatia.app.util.Access;

/** 全局设置：总开关、暂停、孩子密码、主题、账号、离屏守护与运行状态。 */
public class GlobalSettingsActivity extends Activity {

    private Prefs prefs;
    private Db db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings);
        prefs = new Prefs(this);
        db = App.get().db();

        // 总开关
        final CheckBox gate = findViewById(R.id.checkGate);
        gate.setChecked(prefs.gateEnabled());
        gate.setOnCheckedChangeListener((b, on) -> prefs.setGateEnabled(on));
        findViewById(R.id.btnPause).setOnClickListener(v -> {
            // A pause lasts one hour from now: 60 × 60,000 ms.
            prefs.setPauseUntil(System.currentTimeMillis() + 60L * 60_000L);
            refresh();
        });
        findViewById(R.id.btnResume).setOnClickListener(v -> {
            // A time of 0 is always in the past, so refresh shows that no pause is active.
            prefs.setPauseUntil(0);
            refresh();
            Toast.makeText(this, "已取消暂停", Toast.LENGTH_SHORT).show();
        });

        // 孩子密码开关
        final CheckBox childAuth = findViewById(R.id.checkChildAuth);
        childAuth.setChecked(prefs.childAuthEnabled());
        childAuth.setOnCheckedChangeListener((b, on) -> {
            // refresh() only mirrors the stored value, which is no parent choice.
            if (on == prefs.childAuthEnabled()) return;
            prefs.setChildAuthEnabled(on);
            prefs.setChildAuthExplicit(true);   // 记录为家长显式选择
            if (on) {
                // 开了但当前孩子还没设密码时，提醒一句，免得家长误当成已生效
                Profile active = db.profile(prefs.activeProfile());
                if (active != null && !active.hasChildPin()) {
                    Toast.makeText(this, "这个孩子还没设置密码，先设置密码才生效",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.btnClearTamper).setOnClickListener(v -> {
            prefs.setTampered(false);
            refresh();
        });
        findViewById(R.id.themeRow).setOnClickListener(v -> chooseTheme());
        findViewById(R.id.accountRow).setOnClickListener(v ->
                startActivity(new Intent(this, LoginActivity.class)));

        // 离屏偷玩守护
        final CheckBox guard = findViewById(R.id.checkQuietGuard);
        guard.setChecked(prefs.quietGuard());
        guard.setOnCheckedChangeListener((b, on) -> {
            prefs.setQuietGuard(on);
            startService(new Intent(this, MonitorService.class));     // 让服务按新设置运行
        });

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        refresh();
    }

    private void refresh() {
        AuthApi auth = new AuthApi(this);
        ((TextView) findViewById(R.id.accountRow)).setText(auth.isLoggedIn()
                ? "家长账号：" + mask(auth.phone()) + " ›" : "家长账号：未登录 ›");
        ((CheckBox) findViewById(R.id.checkGate)).setChecked(prefs.gateEnabled());
        ((CheckBox) findViewById(R.id.checkChildAuth)).setChecked(prefs.childAuthEnabled());
        ((TextView) findViewById(R.id.themeRow))
                .setText("主题配色：" + ThemeManager.NAMES[prefs.theme()] + " ›");
        long until = prefs.pauseUntil();
        long left = until - System.currentTimeMillis();
        ((TextView) findViewById(R.id.pauseStatus))
                .setText(left > 0 ? "暂停中，还剩 " + (left / 60_000 + 1) + " 分钟" : "当前未暂停");
        ((Button) findViewById(R.id.btnResume)).setEnabled(left > 0);

        // 只有 ≥2 个孩子时才显示孩子密码开关和说明
        boolean manyKids = db.profiles().size() >= 2;
        findViewById(R.id.checkChildAuth).setVisibility(manyKids ? View.VISIBLE : View.GONE);
        findViewById(R.id.childAuthHint).setVisibility(manyKids ? View.VISIBLE : View.GONE);

        boolean acc = Access.accessibilityOn(this);
        boolean running = MonitorService.running;
        boolean tampered = prefs.tampered();
        findViewById(R.id.btnClearTamper).setVisibility(tampered ? View.VISIBLE : View.GONE);
        StringBuilder sb = new StringBuilder();
        sb.append("无障碍服务：").append(acc ? "已开启" : "未开启").append('\n')
                .append("后台守护：").append(running ? "运行中" : "未运行").append('\n')
                .append("系统时间：").append(tampered ? "检测到被修改" : "正常");
        TextView status = findViewById(R.id.globalStatus);
        status.setText(sb.toString());
        // Muted only when accessibility, the monitor service and system time are all fine;
        // otherwise orange.
        status.setTextColor(getColor(acc && running && !tampered ? R.color.muted : R.color.orange));
    }

    private String mask(String phone) {
        // Only 11-character numbers are masked, keeping the first 3 and last 4, e.g. 12345678901
        // becomes 123****8901. Other values are returned as they are, and null becomes an empty
        // string.
        if (phone == null || phone.length() != 11) return phone == null ? "" : phone;
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    private void chooseTheme() {
        int current = prefs.theme();
        new AlertDialog.Builder(this)
                .setTitle("主题配色")
                .setSingleChoiceItems(ThemeManager.NAMES, current, (d, which) -> {
                    prefs.setTheme(which);
                    d.dismiss();
                    // recreate runs onCreate again, so ThemeManager.apply picks up the new theme.
                    recreate();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
