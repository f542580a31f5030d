/*
 * Runs a two-way sync of child profiles and then uploads usage and reward records. Pulled state is
 * merged into Db and Prefs by clientRef, the per-profile reference that links local rows to server
 * rows; children are applied before apps and schedules, so those lookups can find newly inserted
 * profiles. Every local profile is pushed with its app policies, limits and schedule periods. A
 * second pull then re-applies server state, including any server id, before rewards, which need
 * that id, are uploaded.
 */
package com.garvatia.app.net;

import android.content.Context;

import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.core.Schedule;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orchestrates account sync. {@link #syncNow()} pulls and applies the server state, pushes local
 * profiles up, pulls again if anything was pushed, then reports usage and rewards.
 * Policies and schedules ride along with children.
 */
public class SyncService {
    private final Context context;
    private final Db db;
    private final Prefs prefs;
    private final SyncApi api;

    public SyncService(Context context) {
        this.context = context.getApplicationContext();
        this.db = new Db(this.context);
        this.prefs = new Prefs(this.context);
        this.api = new SyncApi(this.context);
    }

    /** Bidirectional sync. Returns a short Chinese summary. Throws ApiException on failure. */
    public String syncNow() throws ApiException {
        // Pull & apply, push local edits, then pull again if anything was pushed.
        int pulled = pullAndApply();
        // Pulling first lands server edits locally before profiles are read and pushed; the value
        // counts the children sent, not the children confirmed.
        int pushed = pushLocal();
        // When this runs, the summary reports the children applied by the second pull.
        if (pushed > 0) pulled = pullAndApply();
        // Report on-device usage (best-effort).
        int usage;
        String failureNotes = "";
        try {
            // Only ApiException is caught here; any other exception from UsageSync still
            // propagates out of syncNow.
            usage = new UsageSync(context).upload();
        } catch (ApiException e) {
            usage = 0;
            // The failure notes accumulate, so if both uploads fail, both suffixes are appended.
            failureNotes = "，用量上报失败";
        }
        // Report on-device rewards (vouchers + quiz sessions).
        int rewards;
        try {
            rewards = new RewardSync(context).upload();
        } catch (ApiException e) {
            rewards = 0;
            failureNotes += "，奖励上报失败";
        }
        return "已同步 " + pulled + " 个孩子"
                + (pushed > 0 ? "（上传 " + pushed + " 个）" : "")
                + (usage > 0 ? "，上报 " + usage + " 条用量" : "")
                + (rewards > 0 ? "，上报 " + rewards + " 条奖励" : "")
                + failureNotes;
    }

    /** Push every local profile (plus its policies/schedule) to the server. */
    private int pushLocal() throws ApiException {
        // All profiles are sent on every sync, whether or not they changed.
        List<Profile> pending = db.profiles();
        JSONArray children = new JSONArray();
        JSONArray apps = new JSONArray();
        JSONArray schedules = new JSONArray();
        for (Profile p : pending) {
            // The ref is the key that both the server and the later pull use to match this child.
            String ref = db.profileRef(p.id);
            try {
                JSONObject c = new JSONObject();
                c.put("clientRef", ref);
                // A null name is sent as "", and applyChildren skips children with empty names on
                // a later pull.
                c.put("name", p.name == null ? "" : p.name);
                c.put("grade", p.grade);
                c.put("gender", p.gender);
                c.put("age", p.age);
                c.put("weekdayMin", p.weekdayMin);
                c.put("weekendMin", p.weekendMin);
                c.put("defaultPolicy", p.mode);
                String avatar = prefs.avatarEmoji(p.id);
                if (avatar != null) c.put("avatar", avatar);
                children.put(c);
            } catch (Exception ignored) {
                // A profile whose child object cannot be built is dropped together with its apps
                // and schedule.
                continue;
            }

            // Policies drive the loop, so a limit without a policy is never sent; a policy without
            // a limit gets dailyMin 0.
            Map<String, Integer> policies = db.appPolicies(p.id);
            Map<String, Integer> limits = db.appLimits(p.id);
            for (Map.Entry<String, Integer> e : policies.entrySet()) {
                try {
                    JSONObject a = new JSONObject();
                    a.put("clientRef", ref);
                    a.put("packageName", e.getKey());
                    a.put("policy", e.getValue());
                    Integer limit = limits.get(e.getKey());
                    a.put("dailyMin", limit == null ? 0 : limit);
                    apps.put(a);
                } catch (Exception ignored) { }
            }

            try {
                JSONObject s = new JSONObject();
                s.put("clientRef", ref);
                s.put("schedule", scheduleJson(p.id));
                schedules.put(s);
            } catch (Exception ignored) { }
        }
        // With nothing to send no request is made, and returning 0 makes syncNow skip the second
        // pull.
        if (children.length() == 0 && apps.length() == 0 && schedules.length() == 0) return 0;
        api.push(children, apps, schedules);
        // Only children are counted, although apps and schedules were sent as well.
        return children.length();
    }

    private JSONObject scheduleJson(long profileId) throws Exception {
        JSONObject s = new JSONObject();
        s.put("sleep", periodJson(profileId, Schedule.SLEEP));
        s.put("school", periodJson(profileId, Schedule.SCHOOL));
        s.put("homework", periodJson(profileId, Schedule.HOMEWORK));
        return s;
    }

    private JSONObject periodJson(long profileId, int type) throws Exception {
        JSONObject p = new JSONObject();
        p.put("enabled", prefs.scheduleEnabled(profileId, type));
        // Start and end come from Prefs, falling back to Schedule's per-type defaults when unset.
        p.put("start", prefs.scheduleStart(profileId, type, Schedule.startMinute(type)));
        p.put("end", prefs.scheduleEnd(profileId, type, Schedule.endMinute(type)));
        return p;
    }

    /** Fetch server state and merge into local DB. Returns the number of children applied. */
    public int pullAndApply() throws ApiException {
        JSONObject data = api.pull();
        // Children must be applied first, since applyApps and applySchedules look profiles up by
        // the ref that applyChildren may have just attached.
        int applied = applyChildren(data.optJSONArray("children"));
        applyApps(data.optJSONArray("apps"));
        applySchedules(data.optJSONArray("schedules"));
        return applied;
    }

    private int applyChildren(JSONArray children) {
        if (children == null) return 0;
        int applied = 0;
        for (int i = 0; i < children.length(); i++) {
            JSONObject c = children.optJSONObject(i);
            if (c == null) continue;
            // Entries without a ref or a name are skipped and not counted.
            String ref = c.optString("clientRef", "");
            if (ref.isEmpty()) continue;
            String name = c.optString("name", "");
            if (name.isEmpty()) continue;
            // Fields that are missing take defaults: grade 1, both minute limits 30, and the rest
            // 0.
            int grade = c.optInt("grade", 1);
            int gender = c.optInt("gender", Profile.GENDER_UNKNOWN);
            int age = c.optInt("age", 0);
            int weekdayMin = c.optInt("weekdayMin", 30);
            int weekendMin = c.optInt("weekendMin", 30);
            int defaultPolicy = c.optInt("defaultPolicy", Profile.MODE_BLACKLIST);

            Profile existing = db.profileByRef(ref);
            // An unknown ref inserts a new profile stamped with the current time, and the ref is
            // then attached so later entries can match it.
            long localId = existing != null
                    ? existing.id
                    : db.insertProfile(name, grade, gender, age, weekdayMin, weekendMin,
                    System.currentTimeMillis());
            if (existing == null) {
                db.setProfileRef(localId, ref);
            }
            // Apply name/grade/etc. (covers both new and existing children).
            db.updateProfileFromSync(localId, name, grade, gender, age, weekdayMin, weekendMin,
                    defaultPolicy);
            // An id of 0 or a missing id leaves any stored server id untouched.
            long serverId = c.optLong("id", 0);
            if (serverId > 0) db.setServerId(localId, serverId);
            String avatar = c.optString("avatar", "");
            // An empty or missing avatar leaves the local avatar unchanged.
            if (!avatar.isEmpty()) prefs.setAvatarEmoji(localId, avatar);
            applied++;
        }
        return applied;
    }

    private void applyApps(JSONArray apps) {
        if (apps == null) return;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.optJSONObject(i);
            if (a == null) continue;
            // Rows with an unknown clientRef or an empty package are skipped; policy defaults to 1
            // and dailyMin to 0 when absent.
            Profile p = db.profileByRef(a.optString("clientRef", ""));
            if (p == null) continue;
            String pkg = a.optString("packageName", "");
            if (pkg.isEmpty()) continue;
            db.setAppPolicy(p.id, pkg, a.optInt("policy", AccessPolicy.POLICY_LIMITED));
            db.setAppLimit(p.id, pkg, a.optInt("dailyMin", 0));
        }
    }

    private void applySchedules(JSONArray schedules) {
        if (schedules == null) return;
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject s = schedules.optJSONObject(i);
            if (s == null) continue;
            Profile p = db.profileByRef(s.optString("clientRef", ""));
            if (p == null) continue;
            JSONObject sched = s.optJSONObject("schedule");
            // Entries without a schedule object are skipped; each period inside one is applied on
            // its own.
            if (sched == null) continue;
            applyPeriod(p.id, sched.optJSONObject("sleep"), Schedule.SLEEP);
            applyPeriod(p.id, sched.optJSONObject("school"), Schedule.SCHOOL);
            applyPeriod(p.id, sched.optJSONObject("homework"), Schedule.HOMEWORK);
        }
    }

    private void applyPeriod(long profileId, JSONObject period, int type) {
        // A missing period leaves its local settings alone. A present period with missing fields
        // resets enabled to false and its times to Schedule's defaults.
        if (period == null) return;
        prefs.setScheduleEnabled(profileId, type, period.optBoolean("enabled", false));
        prefs.setScheduleTimes(profileId, type,
                period.optInt("start", Schedule.startMinute(type)),
                period.optInt("end", Schedule.endMinute(type)));
    }
}
