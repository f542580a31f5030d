/*
 * Keeps the app's local SQLite store of child profiles, per-app rules, daily usage totals, time
 * vouchers, points and quiz results, plus the queues and flags that feed an upload step. Every
 * public method is synchronized on the helper instance, so calls from different threads run one at
 * a time, and a method such as consumeVouchers can call another method under the same lock. Sync
 * uses three patterns: usage totals are overwritten into usage_outbox and deleted once uploaded,
 * vouchers and quiz sessions carry a client_ref and a synced flag set per row, and profiles carry
 * a client_ref and a server_id.
 */
package com.garvatia.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.core.Voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Db extends SQLiteOpenHelper {
    private static final String NAME = "garvatia.db";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it is what makes onUpgrade run on
     * existing installs, so every new migration step below needs a matching increase here.
     */
    private static final int VERSION = 9;

    /**
     * Passes the application context to the helper, so the helper keeps no reference to whatever
     * shorter-lived Context the caller supplied; the cursor factory is null, so the default
     * cursors are used.
     */
    public Db(Context c) { super(c.getApplicationContext(), NAME, null, VERSION); }

    @Override
    public void onCreate(SQLiteDatabase d) {
        // Runs only for a fresh database, and onUpgrade is skipped in that case, so this schema
        // must already contain every column that the migrations add (mode, PIN fields, gender,
        // age, client_ref, server_id, policy, updated_at, synced).
        d.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,grade INTEGER NOT NULL DEFAULT 4,gender INTEGER NOT NULL DEFAULT 0,age INTEGER NOT NULL DEFAULT 0,weekday_min INTEGER NOT NULL DEFAULT 45,weekend_min INTEGER NOT NULL DEFAULT 90,mode INTEGER NOT NULL DEFAULT 0,client_ref TEXT,server_id INTEGER NOT NULL DEFAULT 0,child_pin_hash TEXT,child_pin_salt TEXT,created_at INTEGER NOT NULL)");
        // The UNIQUE pair allows at most one rule row per profile and package; the
        // CONFLICT_REPLACE inserts in setLocked and setAppPolicy depend on it.
        d.execSQL("CREATE TABLE app_rules (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,package_name TEXT NOT NULL,daily_min INTEGER NOT NULL DEFAULT 0,enabled INTEGER NOT NULL DEFAULT 1,policy INTEGER NOT NULL DEFAULT 1,updated_at INTEGER NOT NULL DEFAULT 0,UNIQUE(profile_id, package_name))");
        // One row per profile, package and day; addUsage adds to foreground_ms instead of
        // inserting a second row.
        d.execSQL("CREATE TABLE usage_records (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,package_name TEXT NOT NULL,day_key TEXT NOT NULL,foreground_ms INTEGER NOT NULL DEFAULT 0,UNIQUE(profile_id, package_name, day_key))");
        // Amounts are stored in whole minutes, while consumption is tracked in milliseconds, so
        // the remaining time is minutes*60000 - consumed_ms.
        d.execSQL("CREATE TABLE vouchers (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,minutes INTEGER NOT NULL,source TEXT NOT NULL,created_at INTEGER NOT NULL,expires_at INTEGER NOT NULL,consumed_ms INTEGER NOT NULL DEFAULT 0,client_ref TEXT,synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,delta INTEGER NOT NULL,reason TEXT,created_at INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE quiz_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,total INTEGER NOT NULL,correct INTEGER NOT NULL,passed INTEGER NOT NULL,created_at INTEGER NOT NULL,client_ref TEXT,synced INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE INDEX idx_rules_profile ON app_rules(profile_id)");
        d.execSQL("CREATE INDEX idx_usage_profile_day ON usage_records(profile_id, day_key)");
        d.execSQL("CREATE INDEX idx_vouchers_profile ON vouchers(profile_id, expires_at)");
        // Unlike usage_records, this table holds the latest total to upload for a day, and each
        // row is deleted after its upload, so it is a queue and not a history.
        d.execSQL("CREATE TABLE usage_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,package_name TEXT NOT NULL,day_key TEXT NOT NULL,used_ms INTEGER NOT NULL DEFAULT 0,attempts INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,last_error TEXT,UNIQUE(profile_id, package_name, day_key))");
    }

    /**
     * Each step is guarded by oldVersion < n and the steps run in ascending order, so a database
     * at version 3 runs steps 4 through 9 in sequence. SQLite requires a non-null default when ADD
     * COLUMN declares NOT NULL, which is why each such column here has one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        // Additive, non-destructive migrations.
        if (oldVersion < 2) {
            d.execSQL("ALTER TABLE profiles ADD COLUMN mode INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            d.execSQL("ALTER TABLE profiles ADD COLUMN child_pin_hash TEXT");
            d.execSQL("ALTER TABLE profiles ADD COLUMN child_pin_salt TEXT");
        }
        if (oldVersion < 4) {
            d.execSQL("ALTER TABLE profiles ADD COLUMN gender INTEGER NOT NULL DEFAULT 0");
            d.execSQL("ALTER TABLE profiles ADD COLUMN age INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            // Creates the table without client_ref and synced; step 9 adds those columns, so a
            // device upgrading from version 4 or lower goes through both steps.
            d.execSQL("CREATE TABLE IF NOT EXISTS quiz_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,total INTEGER NOT NULL,correct INTEGER NOT NULL,passed INTEGER NOT NULL,created_at INTEGER NOT NULL)");
        }
        if (oldVersion < 6) {
            // Existing rule rows get policy 1, the same default that onCreate uses.
            d.execSQL("ALTER TABLE app_rules ADD COLUMN policy INTEGER NOT NULL DEFAULT 1");
        }
        if (oldVersion < 7) {
            d.execSQL("ALTER TABLE profiles ADD COLUMN client_ref TEXT");
            d.execSQL("ALTER TABLE app_rules ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0");
            d.execSQL("ALTER TABLE vouchers ADD COLUMN client_ref TEXT");
            // Backfill refs for existing profiles.
            d.execSQL("UPDATE profiles SET client_ref = lower(hex(randomblob(16))) WHERE client_ref IS NULL OR client_ref = ''");
            d.execSQL("CREATE TABLE IF NOT EXISTS usage_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER NOT NULL,package_name TEXT NOT NULL,day_key TEXT NOT NULL,used_ms INTEGER NOT NULL DEFAULT 0,attempts INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,last_error TEXT,UNIQUE(profile_id, package_name, day_key))");
        }
        if (oldVersion < 8) {
            // A server_id of 0 means no server id has been stored yet; serverId() also returns 0
            // for a missing profile.
            d.execSQL("ALTER TABLE profiles ADD COLUMN server_id INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 9) {
            // Sync flags; backfill existing rows with random client refs.
            d.execSQL("ALTER TABLE vouchers ADD COLUMN synced INTEGER NOT NULL DEFAULT 0");
            // If quiz_sessions was created by step 5 in the same upgrade, these ALTERs are what
            // give it the columns that onCreate has from the start.
            d.execSQL("ALTER TABLE quiz_sessions ADD COLUMN client_ref TEXT");
            d.execSQL("ALTER TABLE quiz_sessions ADD COLUMN synced INTEGER NOT NULL DEFAULT 0");
            // Backfilled refs are 32 lowercase hex characters, while refs created in code are UUID
            // strings with dashes, so both formats can appear in the same column.
            d.execSQL("UPDATE vouchers SET client_ref = lower(hex(randomblob(16))) WHERE client_ref IS NULL OR client_ref = ''");
            d.execSQL("UPDATE quiz_sessions SET client_ref = lower(hex(randomblob(16))) WHERE client_ref IS NULL OR client_ref = ''");
        }
    }

    /**
     * Returns all profiles in id order, which is insertion order; the list is empty, not null,
     * when there are none.
     */
    public synchronized List<Profile> profiles() {
        List<Profile> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,name,grade,gender,age,weekday_min,weekend_min,mode,child_pin_hash,child_pin_salt FROM profiles ORDER BY id", null);
        // Columns are passed to the Profile constructor in the SELECT order; profile() and
        // profileByRef() use the same column list and order, so all three must change together.
        try { while (c.moveToNext()) out.add(new Profile(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8), c.getString(9))); }
        finally { c.close(); }
        return out;
    }

    /**
     * Returns null when no profile has this id.
     */
    public synchronized Profile profile(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id,name,grade,gender,age,weekday_min,weekend_min,mode,child_pin_hash,child_pin_salt FROM profiles WHERE id=?", new String[]{String.valueOf(id)});
        try { if (c.moveToNext()) return new Profile(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8), c.getString(9)); }
        finally { c.close(); }
        return null;
    }

    /**
     * Stores a fresh UUID as client_ref so the new row can be matched during sync; mode and
     * server_id take their column defaults of 0. Returns the new row id, or -1 if
     * SQLiteDatabase.insert fails.
     */
    public synchronized long insertProfile(String name, int grade, int gender, int age, int weekdayMin, int weekendMin, long now) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("grade", grade); v.put("gender", gender); v.put("age", age); v.put("weekday_min", weekdayMin); v.put("weekend_min", weekendMin); v.put("client_ref", UUID.randomUUID().toString()); v.put("created_at", now);
        return getWritableDatabase().insert("profiles", null, v);
    }

    // Looks up a profile by its client ref; null for a missing or empty ref.
    public synchronized Profile profileByRef(String ref) {
        // Skips the query for empty input, so rows whose client_ref is empty can never be matched
        // through this method.
        if (ref == null || ref.isEmpty()) return null;
        Cursor c = getReadableDatabase().rawQuery("SELECT id,name,grade,gender,age,weekday_min,weekend_min,mode,child_pin_hash,child_pin_salt FROM profiles WHERE client_ref=?", new String[]{ref});
        try { if (c.moveToNext()) return new Profile(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8), c.getString(9)); }
        finally { c.close(); }
        return null;
    }

    /**
     * Overwrites the ref unconditionally; unlike profileRef(), it does not check whether a ref
     * already exists.
     */
    public synchronized void setProfileRef(long id, String ref) {
        ContentValues v = new ContentValues(); v.put("client_ref", ref);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(id)});
    }

    // Applies profile config received from sync.
    public synchronized void updateProfileFromSync(long id, String name, int grade, int gender, int age, int weekdayMin, int weekendMin, int mode) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("grade", grade); v.put("gender", gender); v.put("age", age);
        v.put("weekday_min", weekdayMin); v.put("weekend_min", weekendMin); v.put("mode", mode);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(id)});
    }

    public synchronized void updateQuota(long profileId, int weekdayMin, int weekendMin) {
        ContentValues v = new ContentValues();
        v.put("weekday_min", weekdayMin); v.put("weekend_min", weekendMin);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }

    public synchronized void setMode(long profileId, int mode) {
        ContentValues v = new ContentValues(); v.put("mode", mode);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }

    // Returns the profile's client ref, generating and storing one if it is missing.
    public synchronized String profileRef(long profileId) {
        String ref = null;
        Cursor c = getReadableDatabase().rawQuery("SELECT client_ref FROM profiles WHERE id=?", new String[]{String.valueOf(profileId)});
        try { if (c.moveToNext()) ref = c.getString(0); } finally { c.close(); }
        if (ref == null || ref.isEmpty()) {
            ref = UUID.randomUUID().toString();
            ContentValues v = new ContentValues(); v.put("client_ref", ref);
            getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
        }
        return ref;
    }

    // Queue usage for upload (upsert: overwrite the day's stored total).
    public synchronized void enqueueUsage(long profileId, String pkg, String day, long usedMs, long now) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues upd = new ContentValues();
        upd.put("used_ms", usedMs); upd.put("created_at", now);
        int n = d.update("usage_outbox", upd, "profile_id=? AND package_name=? AND day_key=?", new String[]{String.valueOf(profileId), pkg, day});
        // The insert reuses the values from the update and adds the three key columns, so a new
        // row starts with attempts 0 and a null last_error.
        if (n == 0) { upd.put("profile_id", profileId); upd.put("package_name", pkg); upd.put("day_key", day); d.insert("usage_outbox", null, upd); }
    }

    /**
     * Carries no row id; markUsageUploaded identifies the row again by profile, package, day and
     * total.
     */
    public static final class OutboxItem { public final long profileId; public final String packageName, day; public final long usedMs;
        OutboxItem(long p, String pkg, String day, long u) { profileId = p; packageName = pkg; this.day = day; usedMs = u; } }

    /**
     * id is the local row id to pass back to markVoucherSynced, and clientRef is the value that
     * identifies the row outside this database.
     */
    public static final class VoucherUpload {
        public final long id, profileId, createdAt, expiresAt; public final String clientRef, source; public final int minutes;
        VoucherUpload(long id, long profileId, String clientRef, int minutes, String source, long createdAt, long expiresAt) {
            this.id = id; this.profileId = profileId; this.clientRef = clientRef; this.minutes = minutes;
            this.source = source; this.createdAt = createdAt; this.expiresAt = expiresAt;
        }
    }

    /**
     * Returns unsynced vouchers oldest first by id. The limit is concatenated into the SQL after
     * Math.max, so 0 or a negative limit returns at most one row rather than none.
     */
    public synchronized List<VoucherUpload> pendingVouchers(int limit) {
        List<VoucherUpload> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT id,profile_id,client_ref,minutes,source,created_at,expires_at FROM vouchers WHERE synced=0 ORDER BY id LIMIT " + Math.max(1, limit), null);
        try { while (c.moveToNext()) out.add(new VoucherUpload(c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3), c.getString(4), c.getLong(5), c.getLong(6))); }
        finally { c.close(); }
        return out;
    }

    /**
     * passed is rebuilt from the stored integer, where 1 is true and any other value is false.
     */
    public static final class QuizUpload {
        public final long id, profileId, createdAt; public final String clientRef; public final int total, correct; public final boolean passed;
        QuizUpload(long id, long profileId, String clientRef, int total, int correct, boolean passed, long createdAt) {
            this.id = id; this.profileId = profileId; this.clientRef = clientRef; this.total = total; this.correct = correct; this.passed = passed; this.createdAt = createdAt;
        }
    }

    /**
     * Same paging as pendingVouchers: unsynced rows oldest first, with a limit below 1 raised to
     * 1.
     */
    public synchronized List<QuizUpload> pendingQuizzes(int limit) {
        List<QuizUpload> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT id,profile_id,client_ref,total,correct,passed,created_at FROM quiz_sessions WHERE synced=0 ORDER BY id LIMIT " + Math.max(1, limit), null);
        try { while (c.moveToNext()) out.add(new QuizUpload(c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5) == 1, c.getLong(6))); }
        finally { c.close(); }
        return out;
    }

    /**
     * Setting the flag removes the row from pendingVouchers, so the next call returns the
     * following rows.
     */
    public synchronized void markVoucherSynced(long id) {
        ContentValues v = new ContentValues(); v.put("synced", 1);
        getWritableDatabase().update("vouchers", v, "id=?", new String[]{String.valueOf(id)});
    }

    public synchronized void markQuizSynced(long id) {
        ContentValues v = new ContentValues(); v.put("synced", 1);
        getWritableDatabase().update("quiz_sessions", v, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Counts every queued row across all profiles, regardless of attempts.
     */
    public synchronized int outboxCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM usage_outbox", null);
        try { return c.moveToNext() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    public synchronized void setServerId(long profileId, long serverId) {
        ContentValues v = new ContentValues(); v.put("server_id", serverId);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }

    /**
     * Returns 0 both when the profile has no server id yet and when the profile does not exist.
     */
    public synchronized long serverId(long profileId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT server_id FROM profiles WHERE id=?", new String[]{String.valueOf(profileId)});
        try { return c.moveToNext() ? c.getLong(0) : 0; } finally { c.close(); }
    }

    /**
     * Returns queued totals in first-enqueued order; the same rows come back on every call until
     * markUsageUploaded deletes them.
     */
    public synchronized List<OutboxItem> pendingUsage(int limit) {
        List<OutboxItem> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT profile_id,package_name,day_key,used_ms FROM usage_outbox ORDER BY id LIMIT " + Math.max(1, limit), null);
        try { while (c.moveToNext()) out.add(new OutboxItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3))); } finally { c.close(); }
        return out;
    }

    /**
     * Deletes by the key triple and the uploaded total, so a newer total enqueued for that day
     * since pendingUsage stays queued.
     */
    public synchronized void markUsageUploaded(long profileId, String pkg, String day, long usedMs) {
        getWritableDatabase().delete("usage_outbox", "profile_id=? AND package_name=? AND day_key=? AND used_ms=?", new String[]{String.valueOf(profileId), pkg, day, String.valueOf(usedMs)});
    }

    // Child-mode PIN, stored as hash and salt.
    public synchronized void setChildPin(long profileId, String hash, String salt) {
        ContentValues v = new ContentValues(); v.put("child_pin_hash", hash); v.put("child_pin_salt", salt);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }
    public synchronized void clearChildPin(long profileId) {
        // Both columns are set to SQL NULL, so profiles() then gives null for both PIN fields.
        ContentValues v = new ContentValues(); v.putNull("child_pin_hash"); v.putNull("child_pin_salt");
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }

    /**
     * Deletes from six child tables and then the profile row inside one transaction; if any
     * delete throws, setTransactionSuccessful is never reached and endTransaction rolls all of
     * them back.
     */
    public synchronized void deleteProfile(long profileId) {
        SQLiteDatabase d = getWritableDatabase();
        String w = "profile_id=?"; String[] a = {String.valueOf(profileId)};
        d.beginTransaction();
        try {
            d.delete("app_rules", w, a); d.delete("usage_records", w, a); d.delete("vouchers", w, a); d.delete("points", w, a);
            d.delete("quiz_sessions", w, a); d.delete("usage_outbox", w, a);
            d.delete("profiles", "id=?", a); d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    public synchronized void renameProfile(long profileId, String name, int grade) {
        ContentValues v = new ContentValues(); v.put("name", name); v.put("grade", grade);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }

    public synchronized void updateProfile(long profileId, String name, int grade, int gender, int age, int weekdayMin, int weekendMin) {
        ContentValues v = new ContentValues(); v.put("name", name); v.put("grade", grade); v.put("gender", gender); v.put("age", age);
        v.put("weekday_min", weekdayMin); v.put("weekend_min", weekendMin);
        getWritableDatabase().update("profiles", v, "id=?", new String[]{String.valueOf(profileId)});
    }

    /**
     * Any enabled rule row counts as locked, whatever its daily_min or policy.
     */
    public synchronized Set<String> lockedPackages(long profileId) {
        Set<String> out = new HashSet<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT package_name FROM app_rules WHERE profile_id=? AND enabled=1", new String[]{String.valueOf(profileId)});
        try { while (c.moveToNext()) out.add(c.getString(0)); } finally { c.close(); }
        return out;
    }

    /**
     * Locking uses CONFLICT_REPLACE, which replaces an existing row for the same package, so
     * daily_min falls back to 0 and policy to 1. Unlocking deletes the row, which drops its limit
     * and policy with it.
     */
    public synchronized void setLocked(long profileId, String pkg, boolean locked) {
        SQLiteDatabase d = getWritableDatabase();
        if (locked) {
            ContentValues v = new ContentValues();
            v.put("profile_id", profileId); v.put("package_name", pkg); v.put("enabled", 1);
            d.insertWithOnConflict("app_rules", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else d.delete("app_rules", "profile_id=? AND package_name=?", new String[]{String.valueOf(profileId), pkg});
    }

    // Per-app daily budget in minutes; 0 when there is no enabled rule.
    public synchronized int appLimitMinutes(long profileId, String pkg) {
        // A rule with daily_min 0 also returns 0, so callers cannot tell "no rule" from "rule with
        // no budget" through this method.
        Cursor c = getReadableDatabase().rawQuery("SELECT daily_min FROM app_rules WHERE profile_id=? AND package_name=? AND enabled=1", new String[]{String.valueOf(profileId), pkg});
        try { return c.moveToNext() ? c.getInt(0) : 0; } finally { c.close(); }
    }
    /**
     * Negative minutes are clamped to 0. Only an existing rule row is updated, so for a package
     * with no rule this writes nothing.
     */
    public synchronized void setAppLimit(long profileId, String pkg, int minutes) {
        ContentValues v = new ContentValues(); v.put("daily_min", Math.max(0, minutes));
        getWritableDatabase().update("app_rules", v, "profile_id=? AND package_name=?", new String[]{String.valueOf(profileId), pkg});
    }

    // Sets the same mode on every profile.
    public synchronized void setAllModes(int mode) {
        ContentValues v = new ContentValues(); v.put("mode", mode);
        // Passing null as the where clause updates every row in profiles.
        getWritableDatabase().update("profiles", v, null, null);
    }

    // The app's policy, or POLICY_NONE when there is no enabled rule row.
    public synchronized int appPolicy(long profileId, String pkg) {
        Cursor c = getReadableDatabase().rawQuery("SELECT policy FROM app_rules WHERE profile_id=? AND package_name=? AND enabled=1",
            new String[]{String.valueOf(profileId), pkg});
        try { return c.moveToNext() ? c.getInt(0) : AccessPolicy.POLICY_NONE; } finally { c.close(); }
    }

    /**
     * Only enabled rules appear; a package without one is absent from the map rather than mapped
     * to -1 as in appPolicy.
     */
    public synchronized Map<String, Integer> appPolicies(long profileId) {
        Map<String, Integer> out = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT package_name, policy FROM app_rules WHERE profile_id=? AND enabled=1", new String[]{String.valueOf(profileId)});
        try { while (c.moveToNext()) out.put(c.getString(0), c.getInt(1)); } finally { c.close(); }
        return out;
    }

    // Upserts the app's policy and enables its rule row.
    public synchronized void setAppPolicy(long profileId, String pkg, int policy) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("policy", policy); v.put("enabled", 1);
        int n = d.update("app_rules", v, "profile_id=? AND package_name=?", new String[]{String.valueOf(profileId), pkg});
        if (n == 0) {
            v.put("profile_id", profileId); v.put("package_name", pkg); v.put("daily_min", 0);
            d.insertWithOnConflict("app_rules", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same shape as appPolicies, with daily_min as the value; a 0 here can mean a rule without a
     * budget.
     */
    public synchronized Map<String, Integer> appLimits(long profileId) {
        Map<String, Integer> out = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT package_name, daily_min FROM app_rules WHERE profile_id=? AND enabled=1", new String[]{String.valueOf(profileId)});
        try { while (c.moveToNext()) out.put(c.getString(0), c.getInt(1)); } finally { c.close(); }
        return out;
    }

    /**
     * Adds to the day's total instead of replacing it: 60000 and then 30000 for the same key gives
     * foreground_ms 90000. Zero or negative amounts are ignored, so no empty row is created.
     */
    public synchronized void addUsage(long profileId, String pkg, String dayKey, long ms) {
        if (ms <= 0) return;
        SQLiteDatabase d = getWritableDatabase();
        SQLiteStatement u = d.compileStatement("UPDATE usage_records SET foreground_ms = foreground_ms + ? WHERE profile_id=? AND package_name=? AND day_key=?");
        try {
            u.bindLong(1, ms); u.bindLong(2, profileId); u.bindString(3, pkg); u.bindString(4, dayKey);
            // The insert happens only when the update changed no row; both steps run under this
            // object's lock, so this instance does not race itself into the UNIQUE constraint.
            if (u.executeUpdateDelete() == 0) {
                ContentValues v = new ContentValues();
                v.put("profile_id", profileId); v.put("package_name", pkg); v.put("day_key", dayKey); v.put("foreground_ms", ms);
                d.insert("usage_records", null, v);
            }
        } finally { u.close(); }
    }

    public synchronized long usedToday(long profileId, String dayKey) {
        // SUM gives NULL when no rows match, and COALESCE turns that into 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(foreground_ms),0) FROM usage_records WHERE profile_id=? AND day_key=?", new String[]{String.valueOf(profileId), dayKey});
        try { return c.moveToNext() ? c.getLong(0) : 0; } finally { c.close(); }
    }

    public synchronized long usedBetween(long profileId, String startDay, String endDay) {
        // Both ends are inclusive and compared as text, so the range follows calendar order only
        // if the day keys sort as text in date order.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(foreground_ms),0) FROM usage_records WHERE profile_id=? AND day_key>=? AND day_key<=?", new String[]{String.valueOf(profileId), startDay, endDay});
        try { return c.moveToNext() ? c.getLong(0) : 0; } finally { c.close(); }
    }

    /**
     * Returns 0 when the app has no row for that day, because moveToNext fails.
     */
    public synchronized long usedTodayForApp(long profileId, String pkg, String dayKey) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(foreground_ms,0) FROM usage_records WHERE profile_id=? AND package_name=? AND day_key=?", new String[]{String.valueOf(profileId), pkg, dayKey});
        try { return c.moveToNext() ? c.getLong(0) : 0; } finally { c.close(); }
    }

    /**
     * LinkedHashMap keeps the query order, so iterating the map gives apps from most to least
     * foreground time.
     */
    public synchronized Map<String, Long> usageByApp(long profileId, String dayKey) {
        Map<String, Long> out = new LinkedHashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT package_name, foreground_ms FROM usage_records WHERE profile_id=? AND day_key=? ORDER BY foreground_ms DESC", new String[]{String.valueOf(profileId), dayKey});
        try { while (c.moveToNext()) out.put(c.getString(0), c.getLong(1)); } finally { c.close(); }
        return out;
    }

    /**
     * Each session gets its own UUID client_ref and starts unsynced, so pendingQuizzes picks it
     * up.
     */
    public synchronized void addQuizSession(long profileId, int total, int correct, boolean passed, long now) {
        ContentValues v = new ContentValues();
        v.put("profile_id", profileId); v.put("total", total); v.put("correct", correct); v.put("passed", passed?1:0); v.put("created_at", now);
        v.put("client_ref", UUID.randomUUID().toString()); v.put("synced", 0);
        getWritableDatabase().insert("quiz_sessions", null, v);
    }

    /**
     * from is inclusive and to is exclusive, in the same units as the stored created_at values;
     * results are newest first.
     */
    public synchronized List<QuizSession> quizSessions(long profileId, long from, long to) {
        List<QuizSession> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT total,correct,passed,created_at FROM quiz_sessions WHERE profile_id=? AND created_at>=? AND created_at<? ORDER BY created_at DESC", new String[]{String.valueOf(profileId), String.valueOf(from), String.valueOf(to)});
        try { while (c.moveToNext()) out.add(new QuizSession(c.getInt(0), c.getInt(1), c.getInt(2) == 1, c.getLong(3))); } finally { c.close(); }
        return out;
    }

    /**
     * Filters on creation time only, so expired and fully consumed vouchers are included, newest
     * first.
     */
    public synchronized List<Voucher> vouchersSince(long profileId, long from) {
        List<Voucher> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,minutes,created_at,expires_at,consumed_ms FROM vouchers WHERE profile_id=? AND created_at>=? ORDER BY created_at DESC", new String[]{String.valueOf(profileId), String.valueOf(from)});
        try { while (c.moveToNext()) out.add(new Voucher(c.getLong(0), c.getInt(1), c.getLong(2), c.getLong(3), c.getLong(4))); } finally { c.close(); }
        return out;
    }

    /**
     * Only vouchers with expires_at strictly after now are returned, ordered by expiry and then
     * id; consumeVouchers draws in exactly this order.
     */
    public synchronized List<Voucher> vouchers(long profileId, long now) {
        List<Voucher> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,minutes,created_at,expires_at,consumed_ms FROM vouchers WHERE profile_id=? AND expires_at>? ORDER BY expires_at, id", new String[]{String.valueOf(profileId), String.valueOf(now)});
        try { while (c.moveToNext()) out.add(new Voucher(c.getLong(0), c.getInt(1), c.getLong(2), c.getLong(3), c.getLong(4))); } finally { c.close(); }
        return out;
    }

    public synchronized long voucherRemaining(long profileId, long now) {
        // Each live voucher adds its unused milliseconds, floored at 0: 30 minutes with 600000 ms
        // consumed adds 1800000 - 600000 = 1200000. MAX with two arguments is SQLite's scalar max,
        // applied per row before SUM.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(MAX(0, minutes*60000 - consumed_ms)),0) FROM vouchers WHERE profile_id=? AND expires_at>?", new String[]{String.valueOf(profileId), String.valueOf(now)});
        try { return c.moveToNext() ? c.getLong(0) : 0; } finally { c.close(); }
    }

    /**
     * Expiry is now + ttlMs, so with now 1000 and ttlMs 3600000 the voucher stays live until
     * 3601000 and is dropped by vouchers() from then on. Returns the row id, or -1 if the insert
     * fails.
     */
    public synchronized long addVoucher(long profileId, int minutes, String source, long now, long ttlMs) {
        ContentValues v = new ContentValues();
        v.put("profile_id", profileId); v.put("minutes", minutes); v.put("source", source); v.put("created_at", now); v.put("expires_at", now + ttlMs); v.put("consumed_ms", 0);
        v.put("client_ref", UUID.randomUUID().toString()); v.put("synced", 0);
        return getWritableDatabase().insert("vouchers", null, v);
    }
    public synchronized void clearVouchers(long profileId) {
        // Deletes every voucher of the profile, synced or not, expired or not.
        getWritableDatabase().delete("vouchers", "profile_id=?", new String[]{String.valueOf(profileId)});
    }

    // Draws the amount from live vouchers, soonest-expiring first.
    public synchronized void consumeVouchers(long profileId, long amountMs, long now) {
        // With vouchers of 300000 and 900000 ms remaining and an amount of 500000, the first is
        // used up with 300000 and the second takes 200000, leaving 700000 on it.
        if (amountMs <= 0) return;
        List<Voucher> list = vouchers(profileId, now);
        SQLiteDatabase d = getWritableDatabase();
        for (Voucher v : list) {
            // Stops once the amount is covered; any part the live vouchers cannot cover is not
            // recorded anywhere.
            if (amountMs <= 0) break;
            long use = Math.min(v.remainingMs(), amountMs);
            // Skips vouchers whose remaining time is already 0 or less, so their consumed_ms is
            // not raised further.
            if (use <= 0) continue;
            d.execSQL("UPDATE vouchers SET consumed_ms = consumed_ms + ? WHERE id=?", new Object[]{use, v.id});
            amountMs -= use;
        }
    }

    public synchronized void addPoints(long profileId, int delta, String reason, long now) {
        // Points are kept as a ledger of signed deltas with a reason; nothing is ever updated in
        // place.
        ContentValues v = new ContentValues(); v.put("profile_id", profileId); v.put("delta", delta); v.put("reason", reason); v.put("created_at", now);
        getWritableDatabase().insert("points", null, v);
    }

    public synchronized long points(long profileId) {
        // The balance is the sum of all deltas, so it can be negative; a profile without entries
        // gives 0 through COALESCE.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(delta),0) FROM points WHERE profile_id=?", new String[]{String.valueOf(profileId)});
        try { return c.moveToNext() ? c.getLong(0) : 0; } finally { c.close(); }
    }
}
