/*
 * Lists the child profiles stored in Db and lets the parent add, edit, switch to, or delete them,
 * or jump to each child's rules and app screens. Each row shows the child's age, grade, whether
 * they have their own PIN, weekday and weekend minutes, and how many apps are limited or blocked.
 * Tapping a row opens an action dialog; the add button and the edit action share showChildDialog,
 * which receives null when adding. Every change ends in reload(), which refills the shared items
 * list from Db and refreshes the adapter. The size of that list also enforces the five-child limit
 * and the rule that one profile must remain.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.core.Pin;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 多孩档案列表：新增 / 编辑 / 切换 / 删除，以及进入该孩子的应用管控。 */
public class ChildrenActivity extends Activity {

    /**
     * Checked only when adding, against items as last loaded by reload().
     */
    private static final int MAX_CHILDREN = 5; // 最多可添加的孩子数

    // 年级与默认时限：低龄短、高龄长；也用于给新孩子预填值，填完家长可再改
    private static final String[] GRADES =
            {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一", "初二", "初三", "高一", "高二", "高三"};
    /**
     * Matched to GRADES by index: grade number n uses DEFAULT_MIN[n-1] and DEFAULT_AGE[n-1]. For
     * example, 初一 is index 6, which gives 90 minutes and age 13. Every default value also appears
     * in AGE_OPTIONS or MIN_OPTIONS, so indexOf finds the matching spinner position.
     */
    private static final int[] DEFAULT_MIN = {30, 30, 45, 45, 60, 60, 90, 90, 90, 120, 120, 120};
    private static final int[] DEFAULT_AGE = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Saved values are read back by spinner position, so these arrays must stay in step with the
     * strings built in valueSpinner. A stored value not in the list, such as 50 minutes, makes
     * indexOf fall back to position 0, which shows 3 岁 or 0 分钟 and saves that value.
     */
    private static final int[] AGE_OPTIONS = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static final int[] MIN_OPTIONS = {0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 180};

    private Db db;
    private Prefs prefs;

    /**
     * The adapter reads this list directly, and only reload() refills it.
     */
    private final List<Profile> items = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView hint;

    @Override protected void onCreate(Bundle s) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        ThemeManager.apply(this);
        super.onCreate(s);
        setContentView(R.layout.activity_children);
        db = App.get().db();
        prefs = new Prefs(this);
        hint = findViewById(R.id.childrenHint);

        ListView list = findViewById(R.id.childrenList);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int p) { return items.get(p); }
            // The item id is just the position; rows are looked up through items, not by database
            // id.
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int position, View cv, ViewGroup parent) {
                if (cv == null) cv = getLayoutInflater().inflate(R.layout.item_child, parent, false);
                Profile p = items.get(position);
                TextView name = cv.findViewById(R.id.childName);
                TextView info = cv.findViewById(R.id.childInfo);
                TextView quota = cv.findViewById(R.id.childQuota);
                TextView control = cv.findViewById(R.id.childControl);
                TextView avatar = cv.findViewById(R.id.childAvatar);
                TextView badge = cv.findViewById(R.id.childBadge);
                // Compared against Prefs each time a row is drawn, so the badge moves once
                // reload() redraws the list after a switch.
                boolean current = p.id == prefs.activeProfile();
                name.setText(p.name);
                badge.setVisibility(current ? View.VISIBLE : View.GONE);
                avatar.setText(ChildHomeActivity.avatarOf(ChildrenActivity.this, p.id));
                // Guards the array index: a grade outside 1 to 12 (for example 0 when unset) shows
                // a text instead of reading past GRADES.
                String grade = p.grade >= 1 && p.grade <= 12 ? GRADES[p.grade - 1] : "未设置年级";
                String age = p.age > 0 ? p.age + " 岁" : "年龄未填";
                info.setText(age + " · " + grade + (p.hasChildPin() ? " · 有独立密码" : " · 无独立密码"));
                quota.setText("工作日 " + p.weekdayMin + " 分钟 · 周末 " + p.weekendMin + " 分钟");
                // 该孩子的管控概况：限时 + 完全不允许 共有几个应用
                Map<String, Integer> policies = db.appPolicies(p.id);
                int limited = 0, blocked = 0;
                // Policy 1 counts as time-limited and policy 0 as blocked; any other value counts as
                // neither. For example, the policies {a:1, b:0, c:1} produce "限时使用 2 个 · 完全不允许 1
                // 个".
                for (int policy : policies.values()) {
                    if (policy == AccessPolicy.POLICY_LIMITED) limited++;
                    else if (policy == AccessPolicy.POLICY_BLOCKED) blocked++;
                }
                if (limited + blocked == 0) {
                    control.setText("还没有设置管控应用");
                } else {
                    StringBuilder cb = new StringBuilder("管控应用：");
                    if (limited > 0) cb.append("限时使用 ").append(limited).append(" 个");
                    if (limited > 0 && blocked > 0) cb.append(" · ");
                    if (blocked > 0) cb.append("完全不允许 ").append(blocked).append(" 个");
                    control.setText(cb.toString());
                }
                return cv;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> showRow(items.get(position)));

        findViewById(R.id.btnAddChild).setOnClickListener(v -> showChildDialog(null));
    }

    /**
     * Reloading on every resume means changes made while another screen was in front, such as app
     * policies, show up in the counts.
     */
    @Override protected void onResume() { super.onResume(); ThemeManager.ensure(this); reload(); }

    private void reload() {
        items.clear();
        items.addAll(db.profiles());
        adapter.notifyDataSetChanged();
        hint.setText("共 " + items.size() + " 个孩子 · 点一个孩子可以设置时间与规则、编辑或切换");
    }

    /** 点一个孩子的详情：基本信息 + 规则/应用/编辑/切换/删除等操作入口。 */
    private void showRow(Profile p) {
        // The view is inflated without a parent because it only becomes dialog content.
        View v = getLayoutInflater().inflate(R.layout.dialog_child_actions, null);
        ((TextView) v.findViewById(R.id.dlgAvatar)).setText(ChildHomeActivity.avatarOf(this, p.id));
        ((TextView) v.findViewById(R.id.dlgName)).setText(p.name);
        String grade = p.grade >= 1 && p.grade <= 12 ? GRADES[p.grade - 1] : "未设置年级";
        String age = p.age > 0 ? p.age + " 岁" : "年龄未填";
        ((TextView) v.findViewById(R.id.dlgMeta)).setText(
                age + " · " + grade + (p.hasChildPin() ? " · 有独立密码" : " · 无独立密码"));
        boolean current = p.id == prefs.activeProfile();
        v.findViewById(R.id.dlgCurrent).setVisibility(current ? View.VISIBLE : View.GONE);
        // The switch entry is hidden for the active child, since switching to it would change
        // nothing.
        v.findViewById(R.id.rowSwitch).setVisibility(current ? View.GONE : View.VISIBLE);

        // The dialog is created before the listeners are attached so each listener can dismiss it
        // before acting.
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.rowRules).setOnClickListener(x -> {
            dlg.dismiss();
            // The rules screen and the app picker both receive the profile's database id as the
            // long extra "profile_id".
            startActivity(new Intent(this, ParentSettingsActivity.class).putExtra(ParentSettingsActivity.EXTRA_PROFILE_ID, p.id));
        });
        v.findViewById(R.id.rowApps).setOnClickListener(x -> { dlg.dismiss(); openApps(p.id); });
        v.findViewById(R.id.rowEdit).setOnClickListener(x -> { dlg.dismiss(); showChildDialog(p); });
        v.findViewById(R.id.rowSwitch).setOnClickListener(x -> {
            dlg.dismiss();
            // Only Prefs changes here; reload() then redraws the badge on the new current child.
            prefs.setActiveProfile(p.id);
            Toast.makeText(this, "已切换到 " + p.name, Toast.LENGTH_SHORT).show();
            reload();
        });
        v.findViewById(R.id.rowDelete).setOnClickListener(x -> { dlg.dismiss(); confirmDelete(p); });
        dlg.show();
    }

    /**
     * Shared by the action dialog and the prompt shown after adding a child.
     */
    private void openApps(long profileId) {
        startActivity(new Intent(this, AppPickerActivity.class).putExtra(AppPickerActivity.EXTRA_PROFILE_ID, profileId));
    }

    /** 新增孩子后询问要不要立刻去选应用。 */
    private void promptApps(String name, long profileId) {
        new AlertDialog.Builder(this)
                .setTitle("选择 " + name + " 能用的应用")
                .setMessage("勾选要计入每日时长的应用。以后也可以在「孩子管理」里随时修改。")
                .setPositiveButton("去选择", (d, i) -> openApps(profileId))
                .setNegativeButton("稍后", null).show();
    }

    private void confirmDelete(Profile p) {
        // Uses the loaded list: with one child or none, deletion is refused so at least one
        // account remains.
        if (items.size() <= 1) {
            Toast.makeText(this, "至少要保留一个使用账号", Toast.LENGTH_SHORT).show();
            return;
        }
        String pronoun = p.pronoun();
        new AlertDialog.Builder(this)
                .setMessage("删除「" + p.name + "」？\n" + pronoun + "的规则、用量记录、学习记录和奖励都会一起删除。")
                .setPositiveButton("删除", (d, i) -> {
                    db.deleteProfile(p.id);
                    // When the deleted child was the active one, the first profile in a fresh Db
                    // query becomes active instead.
                    if (prefs.activeProfile() == p.id) {
                        List<Profile> rest = db.profiles();
                        if (!rest.isEmpty()) prefs.setActiveProfile(rest.get(0).id);
                    }
                    reload();
                })
                .setNegativeButton("取消", null).show();
    }

    /** 新增 / 编辑孩子：年级变动时联动预填时限，可再微调。 */
    private void showChildDialog(final Profile editing) {
        // A null editing argument means a new profile is being added; only adding is subject to
        // MAX_CHILDREN.
        final boolean adding = editing == null;
        if (adding && items.size() >= MAX_CHILDREN) {
            Toast.makeText(this, "最多支持 " + MAX_CHILDREN + " 个孩子", Toast.LENGTH_SHORT).show();
            return;
        }
        // Grade index 0 (一年级) is used when adding or when the stored grade is unset. When adding,
        // this gives age 7 and 30 minutes. When editing a child whose age is 0, the age falls back
        // to the default for their grade.
        int gradeIdx = (editing != null && editing.grade >= 1 && editing.grade <= 12)
                ? editing.grade - 1 : 0;
        int age = (editing != null && editing.age > 0) ? editing.age : DEFAULT_AGE[gradeIdx];
        // Only weekday minutes are prefilled; the weekend value is recalculated on save.
        int minutes = (editing != null) ? editing.weekdayMin : DEFAULT_MIN[gradeIdx];

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, dp(8), pad, 0);

        final EditText nameInput = new EditText(this);
        nameInput.setHint("名字或小名");
        nameInput.setSingleLine(true);
        if (editing != null) nameInput.setText(editing.name);
        box.addView(nameInput);

        RadioGroup gender = new RadioGroup(this);
        gender.setOrientation(RadioGroup.HORIZONTAL);
        // Generated ids let the RadioGroup track the checked button, and femaleId is captured so
        // the save handler can read the chosen gender.
        RadioButton male = new RadioButton(this); male.setText("男"); male.setId(View.generateViewId());
        RadioButton female = new RadioButton(this); female.setText("女"); female.setId(View.generateViewId());
        final int femaleId = female.getId();
        gender.addView(male); gender.addView(female);
        // GENDER_FEMALE preselects 女; any other stored value, or adding, preselects 男.
        if (editing != null && editing.gender == Profile.GENDER_FEMALE) female.setChecked(true);
        else male.setChecked(true);
        box.addView(gender);

        box.addView(label("年龄"));
        final Spinner ageSpinner = valueSpinner(AGE_OPTIONS, " 岁", age);
        box.addView(ageSpinner);

        box.addView(label("年级"));
        final Spinner gradeSpinner = new Spinner(this);
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, GRADES);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(gradeAdapter);
        gradeSpinner.setSelection(gradeIdx);
        box.addView(gradeSpinner);

        box.addView(label("每天可玩"));
        final Spinner minSpinner = valueSpinner(MIN_OPTIONS, " 分钟", minutes);
        box.addView(minSpinner);

        final EditText pin = new EditText(this);
        pin.setHint(adding ? "孩子密码（可选，4-6 位数字）"
                : "留空则不修改密码");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        box.addView(pin);

        // 年级联动：切换年级自动给出推荐时限（可再调整）
        final boolean[] firstSelection = {true};
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (firstSelection[0]) { firstSelection[0] = false; return; }
                // Picking 高一 (position 9), for example, sets the age spinner to 16 岁 and the
                // minutes spinner to 120 分钟.
                ageSpinner.setSelection(indexOf(AGE_OPTIONS, DEFAULT_AGE[pos]));
                minSpinner.setSelection(indexOf(MIN_OPTIONS, DEFAULT_MIN[pos]));
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(adding ? "添加孩子" : "编辑 " + editing.name)
                .setView(scroll)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "请填写名字", Toast.LENGTH_SHORT).show();
                return;
            }
            String value = pin.getText().toString().trim();
            // An empty PIN is allowed: when adding it means no PIN is set, and when editing it
            // leaves the current PIN untouched.
            if (!value.isEmpty() && !Pin.valid(value)) {
                Toast.makeText(this, "密码要 4-6 位数字", Toast.LENGTH_SHORT).show();
                return;
            }
            // The spinner position is 0-based and grades are stored 1-based, so position 6 saves
            // grade 7 (初一).
            int g = gradeSpinner.getSelectedItemPosition() + 1;
            int sex = gender.getCheckedRadioButtonId() == femaleId ? Profile.GENDER_FEMALE : Profile.GENDER_MALE;
            int years = AGE_OPTIONS[ageSpinner.getSelectedItemPosition()];
            int wk = MIN_OPTIONS[minSpinner.getSelectedItemPosition()];
            long profileId;
            if (editing != null) {
                profileId = editing.id;
                // Weekend minutes are always saved as twice the weekday value (45 becomes 90), so
                // an edit overwrites any other weekend value.
                db.updateProfile(profileId, name, g, sex, years, wk, wk * 2);
            } else {
                profileId = db.insertProfile(name, g, sex, years, wk, wk * 2, System.currentTimeMillis());
                // items still holds the list from before the insert, so an empty list means this
                // is the first child.
                if (items.isEmpty()) prefs.setActiveProfile(profileId); // 第一个孩子自动设为当前
                // 已有多个孩子且家长未明确选择过时，默认开启孩子身份验证
                reload();
                // Checked against Db after the insert: once there is more than one child and the
                // parent has not explicitly chosen a setting, child verification is switched on.
                if (db.profiles().size() > 1 && !prefs.childAuthExplicit()) {
                    prefs.setChildAuthEnabled(true);
                }
            }
            if (!value.isEmpty()) {
                // A fresh salt is generated every time a PIN is set, and only the hash and the
                // salt are stored.
                String salt = Pin.newSalt();
                db.setChildPin(profileId, Pin.hash(value, salt), salt);
            }
            // The dialog closes only after a successful save, so validation toasts leave the input
            // in place.
            dlg.dismiss();
            reload();
            Toast.makeText(this, (editing != null ? "已保存" : "已添加 " + name),
                    Toast.LENGTH_SHORT).show();
            // 新增后询问是否去选应用
            if (!adding) return;
            promptApps(name, profileId);
        }));
        dlg.show();
    }

    private int dp(int value) {
        // Converts dp to pixels using the screen density and rounds; for example, a density of
        // 2.75 turns 20 into 55.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private TextView label(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTextColor(getColor(R.color.muted));
        tv.setPadding(0, dp(10), 0, 0);
        return tv;
    }

    /**
     * Builds labels such as "30 分钟" in the same order as options, so a selected position maps
     * straight back to options[position].
     */
    private Spinner valueSpinner(int[] options, String unit, int selected) {
        Spinner spinner = new Spinner(this);
        String[] items = new String[options.length];
        for (int i = 0; i < options.length; i++) items[i] = options[i] + unit;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(indexOf(options, selected));
        return spinner;
    }

    /**
     * Returns the first matching position, or 0 when the value is not in the options.
     */
    private int indexOf(int[] options, int value) {
        for (int i = 0; i < options.length; i++) if (options[i] == value) return i;
        return 0;
    }
}
