/*
 * Wraps one private SharedPreferences file named "garvatia" and exposes typed getters and setters
 * for app-wide settings. Per-child values sit under keys that end in the profile id. Every setter
 * writes with apply(), which updates the in-memory map at once and writes to disk in the
 * background. parentBypasses and clearChildAuth scan all stored keys by prefix rather than reading
 * a fixed key, so any new key must not start with "bypass_" or "child_auth_at_" by accident. The
 * default each getter returns for an absent key is part of what callers rely on.
 */
package com.garvatia.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

// 全局配置（SharedPreferences）：当前孩子、上次授予时间戳、主题、头像、闸门开关、PIN、时钟样本等。
public final class Prefs {

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        // Taking the application context keeps a Prefs instance from holding an Activity alive;
        // MODE_PRIVATE limits the file to this app.
        this.sp = ctx.getApplicationContext().getSharedPreferences("garvatia", Context.MODE_PRIVATE);
    }

    // 当前激活的孩子 id
    public long activeProfile() { return sp.getLong("active_profile", -1L); }
    /**
     * Pairs with activeProfile(), which returns -1 until an id has been stored here.
     */
    public void setActiveProfile(long id) { sp.edit().putLong("active_profile", id).apply(); }

    // 上次授予的时间戳
    public long lastGrant() { return sp.getLong("last_grant", 0L); }
    public void setLastGrant(long t) { sp.edit().putLong("last_grant", t).apply(); }

    // 主题（0-2，超出范围按 0 处理）
    public int theme() { int v = sp.getInt("theme", 0); return (v < 0 || v > 2) ? 0 : v; }
    /**
     * Stores any int unchecked; theme() clamps on read, so storing 3 or -1 reads back as 0.
     */
    public void setTheme(int v) { sp.edit().putInt("theme", v).apply(); }

    // 当前头像（按孩子区分）
    public int avatar(long pid) { return sp.getInt("avatar_" + pid, 0); }
    /**
     * Returns null when no emoji was saved for this child, unlike avatar(pid), which defaults to
     * 0; for profile 7 the key is "avatar_emoji_7".
     */
    public String avatarEmoji(long pid) { return sp.getString("avatar_emoji_" + pid, null); }
    public void setAvatarEmoji(long pid, String v) { sp.edit().putString("avatar_emoji_" + pid, v).apply(); }
    public void setAvatar(long pid, int v) { sp.edit().putInt("avatar_" + pid, v).apply(); }

    // 默认策略是否已写入过
    public boolean policyDefaultsApplied() { return sp.getBoolean("policy_defaults_v6", false); }
    /**
     * policyDefaultsApplied() reads false until this stores true under that exact key string.
     */
    public void setPolicyDefaultsApplied(boolean v) { sp.edit().putBoolean("policy_defaults_v6", v).apply(); }

    // 家长临时放行到期时间戳（按 scope 区分）
    public long parentBypass(String scope) { return sp.getLong("bypass_" + scope, 0L); }
    /**
     * Stores an absolute millisecond timestamp; 0 or any past time means no bypass, and
     * parentBypasses() leaves such entries out without deleting them.
     */
    public void setParentBypass(String scope, long until) { sp.edit().putLong("bypass_" + scope, until).apply(); }

    // 静默锁定卫士开关
    public boolean quietGuard() { return sp.getBoolean("quiet_guard", true); }
    /**
     * quietGuard() reads true when this has never been called.
     */
    public void setQuietGuard(boolean v) { sp.edit().putBoolean("quiet_guard", v).apply(); }

    // 所有尚未到期的家长放行：scope -> 到期时间戳
    public Map<String, Long> parentBypasses() {
        // Builds a new map on every call, so callers may change it without touching the stored
        // values.
        Map<String, Long> out = new HashMap<>();
        // Reading the clock once compares every entry against the same instant.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            String k = e.getKey();
            // The type check skips any "bypass_" key whose value is not a Long, so the cast below
            // cannot throw.
            if (!k.startsWith("bypass_") || !(e.getValue() instanceof Long)) continue;
            long until = (Long) e.getValue();
            // Only expiries strictly in the future are kept, and the prefix is stripped:
            // "bypass_video" with a future time becomes the entry "video" -> until.
            if (until > now) out.put(k.substring("bypass_".length()), until);
        }
        return out;
    }

    /**
     * The gate counts as on (true) until it is explicitly set off.
     */
    public boolean gateEnabled() { return sp.getBoolean("gate_enabled", true); }

    public boolean setupDone() { return sp.getBoolean("setup_done", false); }
    public void setSetupDone(boolean v) { sp.edit().putBoolean("setup_done", v).apply(); }

    public boolean introSeen() { return sp.getBoolean("intro_seen", false); }
    public void setIntroSeen(boolean v) { sp.edit().putBoolean("intro_seen", v).apply(); }

    // 用户设置的 API 服务器地址，空串表示未设置
    public String apiBaseUrl() { return sp.getString("api_base_url", ""); }
    /**
     * Stores the string as given; ApiConfig.setBaseUrl normalizes and validates it before calling
     * this.
     */
    public void setApiBaseUrl(String v) { sp.edit().putString("api_base_url", v).apply(); }
    public void setGateEnabled(boolean v) { sp.edit().putBoolean("gate_enabled", v).apply(); }

    public String pinHash() { return sp.getString("pin_hash", null); }
    public String pinSalt() { return sp.getString("pin_salt", null); }
    /**
     * A PIN counts as set only when both hash and salt exist; setPin writes both in one edit so
     * they change together.
     */
    public boolean hasPin() { return pinHash() != null && pinSalt() != null; }
    public void setPin(String hash, String salt) {
        sp.edit().putString("pin_hash", hash).putString("pin_salt", salt).apply();
    }
    /**
     * Removes both keys in one edit, so hasPin() turns false at once.
     */
    public void clearPin() { sp.edit().remove("pin_hash").remove("pin_salt").apply(); }

    public boolean tampered() { return sp.getBoolean("tampered", false); }
    public void setTampered(boolean v) { sp.edit().putBoolean("tampered", v).apply(); }

    // 上次时钟采样：挂钟时刻 + 开机以来时长
    public long lastWall() { return sp.getLong("last_wall", 0L); }
    public long lastElapsed() { return sp.getLong("last_elapsed", 0L); }
    /**
     * One edit writes both values, so a reader never pairs the wall time of one sample with the
     * elapsed time of another; both read 0 before the first sample.
     */
    public void setClockSample(long wall, long elapsed) {
        sp.edit().putLong("last_wall", wall).putLong("last_elapsed", elapsed).apply();
    }

    // 上次提醒：已提醒的阶段及所属日期
    public int warnedStage() { return sp.getInt("warn_stage", 0); }
    public String warnedDay() { return sp.getString("warn_day", ""); }
    /**
     * Stage and day are written together; before any warning they read 0 and "".
     */
    public void setWarned(int stage, String day) {
        sp.edit().putInt("warn_stage", stage).putString("warn_day", day).apply();
    }

    // 时间表：某孩子某天是否启用
    public boolean scheduleEnabled(long pid, int day) {
        // The key embeds profile id and day, e.g. pid 3, day 5 gives "sched_3_5"; unset days read
        // as disabled.
        return sp.getBoolean("sched_" + pid + "_" + day, false);
    }
    public void setScheduleEnabled(long pid, int day, boolean v) {
        sp.edit().putBoolean("sched_" + pid + "_" + day, v).apply();
    }
    // 某天时段的起止，未设置时返回传入的默认值
    public int scheduleStart(long pid, int day, int dflt) {
        return sp.getInt("sched_start_" + pid + "_" + day, dflt);
    }
    public int scheduleEnd(long pid, int day, int dflt) {
        return sp.getInt("sched_end_" + pid + "_" + day, dflt);
    }
    /**
     * Start and end are written in one edit so they are never half-updated.
     */
    public void setScheduleTimes(long pid, int day, int s, int e) {
        sp.edit().putInt("sched_start_" + pid + "_" + day, s)
                .putInt("sched_end_" + pid + "_" + day, e).apply();
    }

    // 临时暂停到某毫秒时间戳，默认 0
    public long pauseUntil() { return sp.getLong("pause_until", 0L); }
    public void setPauseUntil(long t) { sp.edit().putLong("pause_until", t).apply(); }

    public int lastVersion() { return sp.getInt("last_version", 0); }
    public void setLastVersion(int v) { sp.edit().putInt("last_version", v).apply(); }

    /**
     * Per child, the pass threshold defaults to 4 and the reward to 10 when never set.
     */
    public int quizPass(long pid) { return sp.getInt("quiz_pass_" + pid, 4); }
    public void setQuizPass(long pid, int v) { sp.edit().putInt("quiz_pass_" + pid, v).apply(); }
    public int quizReward(long pid) { return sp.getInt("quiz_reward_" + pid, 10); }
    public void setQuizReward(long pid, int v) { sp.edit().putInt("quiz_reward_" + pid, v).apply(); }

    // 孩子认证：全局开关与认证会话
    public boolean childAuthEnabled() { return sp.getBoolean("child_auth", false); }
    public void setChildAuthEnabled(boolean v) { sp.edit().putBoolean("child_auth", v).apply(); }
    public boolean childAuthExplicit() { return sp.getBoolean("child_auth_explicit", false); }
    public void setChildAuthExplicit(boolean v) { sp.edit().putBoolean("child_auth_explicit", v).apply(); }
    public long childAuthAt(long pid) { return sp.getLong("child_auth_at_" + pid, 0L); }
    public void setChildAuthAt(long pid, long t) { sp.edit().putLong("child_auth_at_" + pid, t).apply(); }
    /**
     * Removes every per-child auth timestamp by prefix but keeps the "child_auth" and
     * "child_auth_explicit" flags, whose keys lack the "child_auth_at_" prefix.
     */
    public void clearChildAuth() {
        SharedPreferences.Editor ed = sp.edit();
        // All removals are queued on one editor and committed by a single apply.
        for (String k : sp.getAll().keySet()) if (k.startsWith("child_auth_at_")) ed.remove(k);
        ed.apply();
    }
}
