/*
 * Lists every launchable app on the device, except this app itself, for one profile. The rows are
 * grouped into sections by the app's stored policy code: 0, 1, 2, or no entry at all, which is the
 * default. Tapping an app opens a dialog to change its policy. Long-pressing an app whose policy
 * is 1 sets a daily minute cap. Each change is written to Db at once and copied into the in-memory
 * maps, and the row list is then rebuilt from those maps. Large sections show only their first few
 * apps until the user expands them.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppPickerActivity extends Activity {
    public static final String EXTRA_FIRST_RUN = "first_run";
    public static final String EXTRA_PROFILE_ID = "profile_id";
    public static final String EXTRA_EXPAND_ALL = "expand_all";
    public static final String EXTRA_STEP_LABEL = "step_label";
    /**
     * A section with more than this many apps is collapsible and shows only its first 4 apps until
     * expanded. For example, a section of 7 apps shows 4 apps plus a footer counting 3 hidden
     * ones.
     */
    private static final int LIMIT = 4;

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Holds Header, Entry and Footer objects in display order. The adapter and both click
     * listeners index straight into this list by ListView position.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Holds the titles of the sections the user has expanded. The default section's key depends on
     * defaultBlocked.
     */
    private final Set<String> expandedSections = new HashSet<>();
    /**
     * Maps a package name to its policy code (0, 1 or 2). A missing key means the app follows the
     * profile default, which the code treats as -1.
     */
    private final Map<String, Integer> policies = new HashMap<>();
    /**
     * Maps a package name to its daily minute cap. Edits in this screen keep only positive caps
     * here.
     */
    private final Map<String, Integer> limits = new HashMap<>();
    private Db db;
    private AppAdapter adapter;
    private long profileId;
    private boolean defaultBlocked;
    /**
     * When true, every section is drawn fully expanded, whatever expandedSections holds.
     */
    private boolean expandAllSections;

    @Override
    protected void onCreate(Bundle state) {
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_app_picker);
        db = App.get().db();
        // A missing or non-positive profile id falls back to the active profile stored in Prefs.
        profileId = getIntent().getLongExtra(EXTRA_PROFILE_ID, -1L);
        if (profileId <= 0) profileId = new Prefs(this).activeProfile();
        policies.putAll(db.appPolicies(profileId));
        limits.putAll(db.appLimits(profileId));
        expandAllSections = getIntent().getBooleanExtra(EXTRA_EXPAND_ALL, false);
        boolean firstRun = getIntent().getBooleanExtra(EXTRA_FIRST_RUN, false);
        String step = getIntent().getStringExtra(EXTRA_STEP_LABEL);
        TextView hint = findViewById(R.id.pickerHint);
        Profile profile = db.profile(profileId);
        // A whitelist profile blocks unlisted apps. When the profile is missing, unlisted apps are
        // treated as allowed.
        defaultBlocked = profile != null && profile.isWhitelist();
        String profileName = profile != null && profile.name != null ? profile.name : "";
        ((TextView) findViewById(R.id.pickerTitle)).setText(profileName + " 的受控应用");
        // A step label passed by the caller takes precedence over the built-in first-run prefix.
        hint.setText((step != null ? step + "\n" : firstRun ? "第 3 步，共 3 步 · 选择应用\n" : "")
                + "按状态分组：完全不允许 / 限时使用 / 不做限制 / 默认。\n"
                + "点应用可改状态，长按设单应用上限；没列出的应用默认"
                + (defaultBlocked ? "完全不允许。" : "不做限制。"));
        // The apps must be loaded and rows built before the adapter exists, because addSection
        // filters entries and the adapter reads rows.
        loadApps();
        rebuildRows();
        ListView list = findViewById(R.id.appList);
        list.setAdapter(adapter = new AppAdapter());
        list.setOnItemClickListener((parent, view, pos, id) -> {
            Object row = rows.get(pos);
            if (row instanceof Footer) toggleSection(((Footer) row).key);
            else if (row instanceof Entry) choosePolicy((Entry) row);
        });
        list.setOnItemLongClickListener((parent, view, pos, id) -> {
            Object row = rows.get(pos);
            // Returning false for headers and footers leaves the long press unconsumed.
            if (!(row instanceof Entry)) return false;
            editLimit((Entry) row);
            return true;
        });
    }

    /**
     * Sections are always added in the order 0, 1, 2, then default (-1). A section with no apps
     * adds no rows at all.
     */
    private void rebuildRows() {
        rows.clear();
        addSection("完全不允许", AccessPolicy.POLICY_BLOCKED);
        addSection("限时使用", AccessPolicy.POLICY_LIMITED);
        addSection("不做限制", AccessPolicy.POLICY_ALLOWED);
        addSection(defaultBlocked ? "默认：完全不允许" : "默认：允许使用", AccessPolicy.POLICY_NONE);
    }

    private void addSection(String key, int policy) {
        List<Entry> own = new ArrayList<>();
        for (Entry item : entries) {
            Integer value = policies.get(item.pkg);
            // An app with no stored policy counts as -1, so the call with policy -1 collects the
            // default apps.
            int status = value == null ? AccessPolicy.POLICY_NONE : value;
            if (status == policy) own.add(item);
        }
        if (own.isEmpty()) return;
        boolean collapsible = own.size() > LIMIT;
        boolean expanded = expandAllSections || expandedSections.contains(key);
        Header h = new Header();
        h.key = key;
        h.title = key + " · " + own.size();
        h.policy = policy;
        h.collapsible = collapsible;
        h.expanded = expanded;
        rows.add(h);
        // For example, 6 apps collapsed gives show = 4 and hidden = 2. Expanded, show = 6 and
        // hidden = 0, so the footer only offers to collapse.
        int show = collapsible && !expanded ? LIMIT : own.size();
        for (int i = 0; i < show; i++) rows.add(own.get(i));
        if (collapsible) {
            Footer f = new Footer();
            f.key = key;
            f.hidden = own.size() - show;
            f.expanded = expanded;
            rows.add(f);
        }
    }

    private void toggleSection(String key) {
        // Set.remove returns false when the key was absent, so this line flips the key's
        // membership.
        if (!expandedSections.remove(key)) expandedSections.add(key);
        rebuildRows();
        adapter.notifyDataSetChanged();
    }

    /**
     * Each package is kept once even if it has several launcher activities; the first one found
     * supplies the label and icon. The list is then sorted by label with a Chinese collator.
     */
    private void loadApps() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : found) {
            if (info.activityInfo == null) continue;
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(getPackageName()) || !seen.add(pkg)) continue;
            Entry e = new Entry();
            e.pkg = pkg;
            e.label = info.loadLabel(pm).toString();
            e.icon = info.loadIcon(pm);
            entries.add(e);
        }
        Collator zh = Collator.getInstance(Locale.CHINA);
        Collections.sort(entries, (a, b) -> zh.compare(a.label, b.label));
    }

    private void choosePolicy(Entry entry) {
        Integer stored = policies.get(entry.pkg);
        int current = stored == null ? AccessPolicy.POLICY_NONE : stored;
        View dialog = getLayoutInflater().inflate(R.layout.dialog_app_policy, null);
        RadioGroup group = dialog.findViewById(R.id.policyGroup);
        // An app with no stored policy starts with the choice that matches the profile default.
        if (current == AccessPolicy.POLICY_BLOCKED) group.check(R.id.policyBlock);
        else if (current == AccessPolicy.POLICY_LIMITED) group.check(R.id.policyLimit);
        else if (current == AccessPolicy.POLICY_ALLOWED) group.check(R.id.policyAllow);
        else group.check(defaultBlocked ? R.id.policyBlock : R.id.policyAllow);
        new AlertDialog.Builder(this).setTitle(entry.label).setView(dialog)
            .setPositiveButton("确定", (ok, extra) -> {
                // Any selection other than block or limit maps to 2. Pressing OK always stores an
                // explicit policy, so the app leaves the default section even if its preselected
                // choice is left unchanged.
                int next = group.getCheckedRadioButtonId() == R.id.policyBlock ? AccessPolicy.POLICY_BLOCKED
                    : group.getCheckedRadioButtonId() == R.id.policyLimit ? AccessPolicy.POLICY_LIMITED
                    : AccessPolicy.POLICY_ALLOWED;
                // Blocking needs a second confirmation. If that dialog is cancelled, nothing is
                // stored.
                if (next == AccessPolicy.POLICY_BLOCKED) confirmBlock(entry, next);
                else applyPolicy(entry, next);
            }).setNegativeButton("取消", null).show();
    }

    private void confirmBlock(Entry entry, int next) {
        new AlertDialog.Builder(this)
            .setTitle("注意：家长自己也会被拦")
            .setMessage("把「" + entry.label + "」设为完全不允许后，家长打开它也会被拦截。\n\n"
                + "需要点拦截页的「家长解锁」并输入家长密码，才能临时使用 10 分钟。")
            .setPositiveButton("仍要禁止", (ok, extra) -> applyPolicy(entry, next))
            .setNegativeButton("取消", null).show();
    }

    /**
     * The map is updated before rebuildRows so the app moves to its new section. An existing
     * minute cap is not cleared; the row simply stops showing it while the policy is not 1.
     */
    private void applyPolicy(Entry entry, int next) {
        policies.put(entry.pkg, next);
        db.setAppPolicy(profileId, entry.pkg, next);
        rebuildRows();
        adapter.notifyDataSetChanged();
        String title = next == AccessPolicy.POLICY_BLOCKED ? "完全不允许"
                : next == AccessPolicy.POLICY_LIMITED ? "限时使用" : "不做限制";
        Toast.makeText(this, entry.label + " → " + title, Toast.LENGTH_SHORT).show();
    }

    private void editLimit(Entry entry) {
        Integer policy = policies.get(entry.pkg);
        // A cap can be edited only when the app's policy is 1. Apps on the default policy are
        // refused here too.
        if (policy == null || policy != AccessPolicy.POLICY_LIMITED) {
            new AlertDialog.Builder(this).setTitle(entry.label)
                .setMessage("先把它设为「限时使用」，才能设置单应用上限。")
                .setPositiveButton("知道了", null).show();
            return;
        }
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("0");
        Integer current = limits.get(entry.pkg);
        input.setText(String.valueOf(current == null ? 0 : current));
        FrameLayout wrap = new FrameLayout(this);
        // Converts 20 dp of padding into pixels for the current screen density.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(input);
        new AlertDialog.Builder(this).setTitle(entry.label)
            .setMessage("每天最多玩多少分钟？填 0 表示只受每日总时长限制。")
            .setView(wrap)
            .setPositiveButton("保存", (ok, extra) -> {
                int mins = 0;
                // Empty or non-numeric text leaves mins at 0.
                try { mins = Integer.parseInt(input.getText().toString().trim()); } catch (Exception ignored) {}
                // Clamps the value to the range 0–600. For example, "750" becomes 600.
                mins = Math.max(0, Math.min(600, mins));
                // A value of 0 is still written to Db, but it is removed from the local map so the
                // row shows no cap.
                db.setAppLimit(profileId, entry.pkg, mins);
                if (mins > 0) limits.put(entry.pkg, mins); else limits.remove(entry.pkg);
                // Caps do not change how apps are grouped, so the rows are only redrawn, not
                // rebuilt.
                adapter.notifyDataSetChanged();
            }).setNegativeButton("取消", null).show();
    }

    @Override public void onBackPressed() {
        // An explicit policy of any code, including 2, is enough to skip the warning and leave.
        if (policies.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("还没有设置管控应用")
                .setMessage("至少把一个小应用设为「限时使用」或「完全不允许」，否则没有可管控的应用。")
                .setPositiveButton("继续设置", null)
                .setNegativeButton("仍要退出", (dialog, which) -> super.onBackPressed()).show();
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // 管控名单可能已改动，通知本应用刷新。
        sendBroadcast(new Intent("com.garvatia.app.REFRESH").setPackage(getPackageName()));
    }

    /**
     * One launchable package, holding its display label and icon.
     */
    private static final class Entry {
        String pkg;
        String label;
        Drawable icon;
    }

    /**
     * A section title row. The policy field is kept only to pick the header colours.
     */
    private static final class Header {
        String key;
        String title;
        int policy;
        boolean collapsible;
        boolean expanded;
    }

    /**
     * A section footer. hidden is the number of apps not shown, and expanded selects which text
     * the footer displays.
     */
    private static final class Footer {
        String key;
        int hidden;
        boolean expanded;
    }

    /**
     * Serves three view types, one per row class. getItemViewType must return only 0, 1 or 2 to
     * match getViewTypeCount.
     */
    private final class AppAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 3; }
        @Override public int getItemViewType(int position) {
            Object row = rows.get(position);
            return row instanceof Header ? 0 : row instanceof Footer ? 2 : 1;
        }

        @Override public View getView(int position, View view, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof Header) {
                // A recycled view is reused only if it contains this layout's id; otherwise a new
                // header view is inflated.
                if (view == null || view.findViewById(R.id.headerTitle) == null)
                    view = getLayoutInflater().inflate(R.layout.item_app_header, parent, false);
                Header h = (Header) row;
                TextView title = view.findViewById(R.id.headerTitle);
                title.setText(h.title);
                int bg = 0xFFFDECEC;
                int fg = 0xFFC0392B;
                // The initial colours are used for policy 0, and also for the default section when
                // defaultBlocked is true. Policies 1 and 2 get their own colours, and an allowing
                // default section gets a grey pair.
                if (h.policy == AccessPolicy.POLICY_LIMITED) { bg = 0xFFFFF1E6; fg = 0xFFD35400; }
                else if (h.policy == AccessPolicy.POLICY_ALLOWED) { bg = 0xFFEAF3FF; fg = 0xFF2F7DEF; }
                else if (h.policy != AccessPolicy.POLICY_BLOCKED && !defaultBlocked) { bg = 0xFFF1F1EE; fg = 0xFF6E6E6E; }
                title.setBackgroundColor(bg);
                title.setTextColor(fg);
                return view;
            }
            if (row instanceof Footer) {
                if (view == null || view.findViewById(R.id.footerText) == null)
                    view = getLayoutInflater().inflate(R.layout.item_app_footer, parent, false);
                Footer f = (Footer) row;
                ((TextView) view.findViewById(R.id.footerText)).setText(f.expanded
                    ? "▴▴  收起" : "▾▾  还有 " + f.hidden + " 个 · 点击展开");
                return view;
            }
            if (view == null || view.findViewById(R.id.appName) == null)
                view = getLayoutInflater().inflate(R.layout.item_app, parent, false);
            Entry entry = (Entry) row;
            ImageView icon = view.findViewById(R.id.appIcon);
            TextView title = view.findViewById(R.id.appName);
            TextView tail = view.findViewById(R.id.appPkg);
            TextView state = view.findViewById(R.id.appState);
            icon.setImageDrawable(entry.icon);
            title.setText(entry.label);
            Integer stored = policies.get(entry.pkg);
            // As in addSection, a missing policy shows the default label.
            int status = stored == null ? AccessPolicy.POLICY_NONE : stored;
            if (status == AccessPolicy.POLICY_BLOCKED) state.setText("禁止");
            else if (status == AccessPolicy.POLICY_ALLOWED) state.setText("不限");
            else if (status == AccessPolicy.POLICY_LIMITED) state.setText("限时");
            else state.setText("默认");
            Integer cap = limits.get(entry.pkg);
            // The cap appears next to the package name only while the policy is 1 and the cap is
            // positive.
            if (status == AccessPolicy.POLICY_LIMITED && cap != null && cap > 0)
                tail.setText(entry.pkg + " · 每天最多 " + cap + " 分钟");
            else tail.setText(entry.pkg);
            return view;
        }
    }
}
