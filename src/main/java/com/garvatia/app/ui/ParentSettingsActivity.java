/*
 * Lets a parent edit one child's settings: weekday and weekend minute limits, three schedule
 * toggles with their start and end times, the rule for unlisted apps, the quiz reward rule, and
 * bonus-minute vouchers. The child comes from the intent extra or, without it, the active profile
 * in Prefs, and the spinner can switch it only when no extra was passed. Most edits write straight
 * to Db or Prefs and then call refresh(), which re-reads the profile and redraws every label and
 * field from stored values.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.Schedule;
import com.garvatia.app.core.Voucher;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;

import java.util.ArrayList;
import java.util.List;

// 孩子设置：只改选中的孩子。
public class ParentSettingsActivity extends Activity {
    /**
     * When this extra is present the child is fixed and the picker row is hidden, so the spinner
     * never changes selectedId.
     */
    public static final String EXTRA_PROFILE_ID = "profile_id";
    private Db db;
    private Prefs prefs;
    /**
     * May name a profile that no longer exists; profile() then falls back to the active profile
     * without changing this field.
     */
    private long selectedId;
    /**
     * Cleared while a new adapter is installed; the item listener ignores events while it is
     * false.
     */
    private boolean spinnerReady;
    private boolean preselected;
    /**
     * Same order as the spinner entries, so a spinner index is also an index into this list.
     */
    private List<Profile> profiles = new ArrayList<>();

    private EditText editWeekday, editWeekend;
    private CheckBox schedSleep, schedSchool, schedHomework;
    private Spinner childSpinner;

    @Override
    protected void onCreate(Bundle saved) {
        // The theme is applied before super.onCreate and setContentView, because the views are
        // inflated with it.
        ThemeManager.apply(this);
        super.onCreate(saved);
        setContentView(R.layout.activity_parent);
        db = App.get().db();
        prefs = new Prefs(this);
        // 传入了孩子 id 时锁定那个孩子并隐藏选择器；否则默认使用当前活动的孩子。
        selectedId = getIntent().getLongExtra(EXTRA_PROFILE_ID, prefs.activeProfile());
        // Depends only on whether the extra exists, not on its value, so it matches the choice
        // made on the line above.
        preselected = getIntent().hasExtra(EXTRA_PROFILE_ID);

        editWeekday = findViewById(R.id.editWeekday);
        editWeekend = findViewById(R.id.editWeekend);
        schedSleep = findViewById(R.id.schedSleep);
        schedSchool = findViewById(R.id.schedSchool);
        schedHomework = findViewById(R.id.schedHomework);
        childSpinner = findViewById(R.id.settingsChild);
        if (preselected) findViewById(R.id.childPicker).setVisibility(View.GONE);

        setUpChildPicker();
        // The Schedule types key Prefs and Schedule everywhere below.
        bindSchedule(schedSleep, Schedule.SLEEP);
        bindSchedule(schedSchool, Schedule.SCHOOL);
        bindSchedule(schedHomework, Schedule.HOMEWORK);

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnEditSchedule).setOnClickListener(v -> editScheduleTimes());
        findViewById(R.id.rewardRule).setOnClickListener(v -> editRewardRule());
        findViewById(R.id.btnReward).setOnClickListener(v -> grantFifteen());
        findViewById(R.id.btnClearVouchers).setOnClickListener(v -> confirmClearVouchers());
        findViewById(R.id.defaultPolicyRow).setOnClickListener(v -> chooseDefaultPolicy());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        // 孩子数量变化时，下拉菜单需要重新拉取最新列表。
        if (db.profiles().size() != profiles.size()) setUpChildPicker();
        // Runs on every resume, so values changed on other screens show up here.
        refresh();
    }

    private void setUpChildPicker() {
        profiles = db.profiles();
        // With no children the spinner keeps its previous adapter, and refresh() then finds no
        // profile and closes the screen.
        if (profiles.isEmpty()) return;
        List<String> names = new ArrayList<>();
        int selection = 0;
        for (int i = 0; i < profiles.size(); i++) {
            Profile p = profiles.get(i);
            names.add(p.name);
            // If selectedId is not in the list, the spinner shows the first child while selectedId
            // keeps its old value.
            if (p.id == selectedId) selection = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReady = false;
        childSpinner.setAdapter(adapter);
        childSpinner.setSelection(selection);
        childSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                if (!spinnerReady) return;
                // The index refers to the list this adapter was built from, which is held in the
                // profiles field.
                selectedId = profiles.get(index).id;
                refresh();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinnerReady = true;
    }

    private Profile profile() {
        Profile p = db.profile(selectedId);
        // Falls back to the active child, for example after the selected child was deleted.
        return p == null ? db.profile(prefs.activeProfile()) : p;
    }

    private void refresh() {
        Profile p = profile();
        // Neither the selected nor the active child exists, so there is nothing to edit.
        if (p == null) { finish(); return; }
        ((TextView) findViewById(R.id.settingsTitle))
                .setText(preselected ? p.name + " 的设置" : "孩子设置");
        ((TextView) findViewById(R.id.settingsSubtitle))
                .setText(preselected ? "只影响 " + p.name : "只影响下面选中的孩子");
        editWeekday.setText(String.valueOf(p.weekdayMin));
        editWeekend.setText(String.valueOf(p.weekendMin));
        ((TextView) findViewById(R.id.defaultPolicyRow)).setText(
                "未列出的应用（含新下载）：" + (p.isWhitelist() ? "完全不允许" : "允许使用") + " ›");

        schedSleep.setText("睡觉时间 " + range(p.id, Schedule.SLEEP));
        schedSchool.setText("上学时间 " + range(p.id, Schedule.SCHOOL));
        schedHomework.setText("作业时间 " + range(p.id, Schedule.HOMEWORK));
        schedSleep.setChecked(prefs.scheduleEnabled(p.id, Schedule.SLEEP));
        schedSchool.setChecked(prefs.scheduleEnabled(p.id, Schedule.SCHOOL));
        schedHomework.setChecked(prefs.scheduleEnabled(p.id, Schedule.HOMEWORK));

        ((TextView) findViewById(R.id.rewardRule)).setText("答对 " + prefs.quizPass(p.id)
                + " 题 · 奖励 " + prefs.quizReward(p.id) + " 分钟（点击修改）");
        // 按钮上显示当前剩余的奖励分钟数。
        long remaining = db.voucherRemaining(p.id, System.currentTimeMillis());
        Button clearVouchers = findViewById(R.id.btnClearVouchers);
        // Remaining time is in milliseconds and shown as whole minutes plus one, e.g. 90,000 ms
        // gives 1 + 1 = 2 and exactly 120,000 ms gives 3.
        clearVouchers.setText(remaining > 0
                ? "清空奖励时长（当前 " + (remaining / 60_000 + 1) + " 分钟）" : "清空奖励时长");
    }

    // 决定没单独设置的应用（含新下载）默认允许还是完全拦截。
    private void chooseDefaultPolicy() {
        Profile p = profile();
        if (p == null) return;
        String[] items = {"允许使用（不计时）", "完全不允许"};
        // Whitelist mode means unlisted apps are blocked, so it preselects the second item.
        int checked = p.isWhitelist() ? 1 : 0;
        new AlertDialog.Builder(this)
                .setTitle("未列出的应用（含新下载）")
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    d.dismiss();
                    // Blocking must pass a warning dialog first, while allowing writes the blacklist
                    // mode at once.
                    if (which == 1) confirmBlockAllDefault(p);
                    else { db.setMode(p.id, Profile.MODE_BLACKLIST); refresh(); }
                })
                .setNegativeButton("取消", null).show();
    }

    private void confirmBlockAllDefault(Profile p) {
        new AlertDialog.Builder(this)
                .setTitle("注意：家长自己也会被拦")
                .setMessage("设为「完全不允许」后，所有没单独设置的应用（包括家长自己打开的应用）都会被拦截。\n\n"
                        + "家长需要：\n"
                        + "1. 在拦截页点「家长解锁」\n"
                        + "2. 输入家长密码\n"
                        + "3. 才能临时使用 10 分钟\n\n"
                        + "如果家长经常用未列出的应用，不建议开启。")
                .setPositiveButton("仍要完全不允许", (d, which) -> {
                    // The whitelist mode is stored only after the parent confirms the warning.
                    db.setMode(p.id, Profile.MODE_WHITELIST);
                    refresh();
                })
                .setNegativeButton("取消", null).show();
    }

    private void save() {
        Profile p = profile();
        if (p == null) return;
        int weekday, weekend;
        try {
            // Blank or non-numeric text in either field throws and lands in the catch, so nothing
            // is saved.
            weekday = Integer.parseInt(editWeekday.getText().toString().trim());
            weekend = Integer.parseInt(editWeekend.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入分钟数", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values must lie in 0 to 600 inclusive; if either fails, neither is saved.
        if (weekday < 0 || weekday > 600 || weekend < 0 || weekend > 600) {
            Toast.makeText(this, "请填写 0-600 分钟", Toast.LENGTH_SHORT).show();
            return;
        }
        db.updateQuota(p.id, weekday, weekend);
        Toast.makeText(this, "已保存 " + p.name + " 的时长", Toast.LENGTH_SHORT).show();
        refresh();
    }

    private void bindSchedule(CheckBox box, int type) {
        // Also fires when refresh() calls setChecked and the state changes, which writes back the
        // value just read from Prefs.
        box.setOnCheckedChangeListener((b, checked) -> {
            Profile p = profile();
            if (p != null) prefs.setScheduleEnabled(p.id, type, checked);
        });
    }

    private String range(long profileId, int type) {
        // Stored times win; Schedule supplies each type's default start and end when none are
        // stored.
        return Schedule.rangeText(
                prefs.scheduleStart(profileId, type, Schedule.startMinute(type)),
                prefs.scheduleEnd(profileId, type, Schedule.endMinute(type)));
    }

    // 先选开始时间，再选结束时间。
    private void editScheduleTimes() {
        Profile p = profile();
        if (p == null) return;
        final long profileId = p.id;
        final int[] types = {Schedule.SLEEP, Schedule.SCHOOL, Schedule.HOMEWORK};
        String[] names = {"睡觉时间", "上学时间", "作业时间"};
        new AlertDialog.Builder(this)
                .setTitle("编辑 " + p.name + " 的时段")
                .setItems(names, (d, which) -> {
                    final int type = types[which];
                    // The first picker opens at the stored start, or at the default, split into
                    // hours and minutes.
                    int currentStart = prefs.scheduleStart(profileId, type, Schedule.startMinute(type));
                    new TimePickerDialog(this, (view, hour, minute) -> {
                        // Minutes since midnight, e.g. 21:30 gives 21 × 60 + 30 = 1290.
                        final int start = hour * 60 + minute;
                        int currentEnd = prefs.scheduleEnd(profileId, type, Schedule.endMinute(type));
                        new TimePickerDialog(this, (endView, endHour, endMinute) -> {
                            // Start and end are stored together only after the second picker is
                            // confirmed; cancelling it leaves both old times in place.
                            prefs.setScheduleTimes(profileId, type, start, endHour * 60 + endMinute);
                            refresh();
                            Toast.makeText(this, "已更新时段", Toast.LENGTH_SHORT).show();
                        }, currentEnd / 60, currentEnd % 60, true).show();
                    }, currentStart / 60, currentStart % 60, true).show();
                })
                .show();
    }

    private void grantFifteen() {
        Profile p = profile();
        if (p == null) return;
        if (grantedRecently()) {
            Toast.makeText(this, "刚加过，请等 30 秒再加", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("给 " + p.name + " 加 15 分钟？")
                .setPositiveButton("加 15 分钟", (d, which) -> {
                    // A second dialog opened by a quick double tap adds nothing once one is
                    // confirmed.
                    if (grantedRecently()) return;
                    // Adds 15 minutes tagged PARENT starting now; the last argument is 2 × 60 ×
                    // 60,000 = 7,200,000 ms, two hours.
                    db.addVoucher(p.id, 15, Voucher.SOURCE_PARENT,
                            System.currentTimeMillis(), 2 * 60 * 60_000L);
                    // The timestamp is set only on confirmation, so opening and cancelling the
                    // dialog does not start the 30-second wait.
                    prefs.setLastGrant(System.currentTimeMillis());
                    refresh();
                    Toast.makeText(this, "已加 15 分钟", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 30 秒内不重复加，防止连点。 */
    private boolean grantedRecently() {
        return System.currentTimeMillis() - prefs.lastGrant() < 30_000;
    }

    private void confirmClearVouchers() {
        Profile p = profile();
        if (p == null) return;
        long now = System.currentTimeMillis();
        long remaining = db.voucherRemaining(p.id, now);
        // Uses the same plus-one minute rounding as the button label in refresh().
        String message = remaining > 0
                ? "当前还有 " + (remaining / 60_000 + 1) + " 分钟奖励，清空后不能恢复。"
                : "当前没有未使用的奖励。仍要清空记录吗？";
        new AlertDialog.Builder(this)
                .setTitle("清空 " + p.name + " 的奖励时长")
                .setMessage(message)
                .setPositiveButton("清空", (d, which) -> {
                    // Runs even when nothing remains, which clears the stored voucher records.
                    db.clearVouchers(p.id);
                    refresh();
                    Toast.makeText(this, "已清空奖励时长", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    // 先选"答对几题"，再选"奖励几分钟"。
    private void editRewardRule() {
        Profile p = profile();
        if (p == null) return;
        final int[] passChoices = {3, 4, 5};
        String[] items = {"答对 3 题算通过", "答对 4 题算通过", "答对 5 题算通过"};
        new AlertDialog.Builder(this)
                .setTitle("答对几题算通过")
                .setItems(items, (d, which) -> {
                    // The pass count is saved before the reward dialog opens, so dismissing that
                    // dialog keeps the new pass count.
                    prefs.setQuizPass(p.id, passChoices[which]);
                    refresh();
                    chooseRewardMinutes(p);
                })
                .show();
    }

    private void chooseRewardMinutes(Profile p) {
        String[] items = {"奖励 5 分钟", "奖励 10 分钟", "奖励 15 分钟", "奖励 20 分钟",
                "奖励 30 分钟", "自定义分钟数…"};
        new AlertDialog.Builder(this)
                .setTitle("通过后奖励多少分钟")
                .setItems(items, (d, which) -> {
                    // Parallel to items; -1 marks the custom entry, which opens a text prompt
                    // instead of saving.
                    int[] minutes = {5, 10, 15, 20, 30, -1};
                    if (minutes[which] > 0) {
                        prefs.setQuizReward(p.id, minutes[which]);
                        refresh();
                        Toast.makeText(this, "已更新 " + p.name + " 的答题奖励",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        askCustomMinutes(p);
                    }
                })
                .show();
    }

    private void askCustomMinutes(Profile p) {
        EditText input = new EditText(this);
        // Number input type blocks a minus sign, but empty text or a value too large for int still
        // fails parsing.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("1-120");
        new AlertDialog.Builder(this)
                .setTitle("自定义奖励分钟数")
                .setView(input)
                .setPositiveButton("确定", (d, which) -> {
                    int minutes;
                    try {
                        minutes = Integer.parseInt(input.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Out-of-range values are refused with a message and the current reward stays
                    // unchanged.
                    if (minutes >= 1 && minutes <= 120) {
                        prefs.setQuizReward(p.id, minutes);
                        refresh();
                        Toast.makeText(this, "已更新 " + p.name + " 的答题奖励",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "请填写 1-120 分钟", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
