/*
 * After onboarding: for each new child ("profile_ids"), lists the launchable apps and lets the
 * parent pick a policy for each (block / limit / allow), saves them and goes on to MainActivity.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppSetupActivity extends Activity {
    /**
     * Index i maps to POLICY_NAMES[i] and to radio id 1000 + i, so all three must keep the same
     * order.
     */
    private static final int[] POLICIES = { AccessPolicy.POLICY_BLOCKED, AccessPolicy.POLICY_LIMITED, AccessPolicy.POLICY_ALLOWED };
    private static final String[] POLICY_NAMES = { "不允许", "限时", "不限制" };

    private Db db;
    private long[] ids;
    /** Per child, per package: the radio group holding the choice. */
    private final Map<Long, Map<String, RadioGroup>> choices = new LinkedHashMap<>();

    @Override protected void onCreate(Bundle state) {
        ThemeManager.apply(this);
        super.onCreate(state);
        db = App.get().db();
        ids = getIntent().getLongArrayExtra("profile_ids");
        // With no ids, setup is marked done right away without showing the screen.
        if (ids == null || ids.length == 0) { done(); return; }
        setContentView(R.layout.activity_app_setup);
        ((TextView) findViewById(R.id.setupHint)).setText("为每个孩子选择应用的状态，之后可在家长页面修改。");
        LinearLayout container = findViewById(R.id.setupChildren);
        // The app list is queried once and reused for every child.
        List<String[]> apps = launchableApps();
        for (long id : ids) {
            Profile p = db.profile(id);
            // A missing profile gets no entry in choices, so save writes nothing for it.
            if (p == null) continue;
            TextView name = new TextView(this);
            name.setText(p.name);
            name.setTextSize(18);
            container.addView(name);
            Map<String, Integer> saved = db.appPolicies(id);
            Map<String, RadioGroup> groups = new LinkedHashMap<>();
            for (String[] app : apps) {
                TextView label = new TextView(this);
                label.setText(app[1]);
                container.addView(label);
                RadioGroup g = new RadioGroup(this);
                g.setOrientation(LinearLayout.HORIZONTAL);
                Integer cur = saved.get(app[0]);
                // A saved policy wins. Without one, a whitelist child defaults to blocked and any
                // other child to limited. For example, a whitelist child with nothing saved shows
                // 不允许 checked.
                int def = cur != null ? cur : p.isWhitelist() ? AccessPolicy.POLICY_BLOCKED : AccessPolicy.POLICY_LIMITED;
                for (int i = 0; i < POLICIES.length; i++) {
                    RadioButton b = new RadioButton(this);
                    // Ids 1000 to 1002 repeat in every group. Each RadioGroup tracks its own
                    // checked id, and save subtracts 1000 to get the index back.
                    b.setId(1000 + i);
                    b.setText(POLICY_NAMES[i]);
                    g.addView(b);
                    if (POLICIES[i] == def) g.check(b.getId());
                }
                container.addView(g);
                // Keyed by package, which is what save passes to setAppPolicy.
                groups.put(app[0], g);
            }
            choices.put(id, groups);
        }
        findViewById(R.id.btnSetupDone).setOnClickListener(v -> save());
    }

    /** Package and label of each launchable app other than this one. */
    private List<String[]> launchableApps() {
        PackageManager pm = getPackageManager();
        List<String[]> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // One package can have several launcher activities. The seen set keeps the first and its
        // label.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            if (info.activityInfo == null) continue;
            String pkg = info.activityInfo.packageName;
            // This app is left out so a parent cannot set a policy on it here.
            if (pkg.equals(getPackageName()) || !seen.add(pkg)) continue;
            out.add(new String[]{ pkg, String.valueOf(info.loadLabel(pm)) });
        }
        return out;
    }

    private void save() {
        for (Map.Entry<Long, Map<String, RadioGroup>> child : choices.entrySet()) {
            for (Map.Entry<String, RadioGroup> app : child.getValue().entrySet()) {
                // With nothing checked, the id is -1 and the index becomes -1001. The bounds check
                // rejects it and nothing is written.
                int checked = app.getValue().getCheckedRadioButtonId() - 1000;
                if (checked >= 0 && checked < POLICIES.length)
                    db.setAppPolicy(child.getKey(), app.getKey(), POLICIES[checked]);
            }
        }
        done();
    }

    private void done() {
        // The flag is set on both paths: after a save, and when there were no ids.
        new Prefs(this).setSetupDone(true);
        // CLEAR_TOP brings back an existing MainActivity in the task and removes the activities
        // above it.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
