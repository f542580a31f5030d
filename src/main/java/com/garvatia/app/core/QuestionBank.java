/*
 * Lazily parses three JSON asset files into one static question list and serves random selections
 * filtered by subject and grade. ensureLoaded is synchronized and does its work on the first call
 * only; pick and has call it first and return an empty list or false when the bank holds nothing.
 * Each file supplies an optional "src" attribution and an "items" array whose entries give prompt
 * "q", options "o", answer index "a", grade "g" and subject "s".
 */
package com.garvatia.app.core;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Question bank loaded from assets.
 */
public final class QuestionBank {
    private QuestionBank() {}

    private static final String[] FILES = { "math.json", "english.json", "chinese.json" };
    /**
     * Set before parsing, so a failed or empty load is not retried.
     */
    private static boolean loaded = false;
    private static List<Question> all = null;
    private static String source = "";

    /** Load declared asset files once; items with an out-of-range answer are skipped, any parse error empties the bank. */
    public static synchronized boolean ensureLoaded(Context context) {
        if (loaded) return all != null && !all.isEmpty();
        loaded = true;
        List<Question> list = new ArrayList<Question>();
        StringBuilder src = new StringBuilder();
        try {
            AssetManager am = context.getAssets();
            for (String file : FILES) {
                String json = read(am, file);
                // Missing or unreadable files are skipped rather than failing the whole load.
                if (json == null) continue;
                JSONObject root = new JSONObject(json);
                String s = root.optString("src", "");
                // Non-empty attributions are joined with " / " in file order.
                if (s.length() > 0) { if (src.length() > 0) src.append(" / "); src.append(s); }
                JSONArray items = root.optJSONArray("items");
                if (items == null) continue;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONArray o = item.getJSONArray("o");
                    String[] options = new String[o.length()];
                    for (int j = 0; j < o.length(); j++) options[j] = o.get(j).toString();
                    int a = item.getInt("a");
                    // Items whose answer index falls outside the option array are dropped, for
                    // example a = 4 with four options.
                    if (a < 0 || a >= options.length) continue;
                    String subject = item.optString("s", "math");
                    list.add(new Question(item.getString("q"), options, a, item.getInt("g"), subject));
                }
            }
        } catch (Exception ignored) {
            // Any JSON error, such as a missing q, g or o, discards every item, including those
            // from files already parsed.
            list = new ArrayList<Question>();
        }
        all = list;
        source = src.toString();
        return !all.isEmpty();
    }

    /** Human-readable source string of the loaded files. */
    public static String source() { return source; }

    private static String read(AssetManager am, String name) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open(name), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Line breaks are dropped when joining; JSON strings cannot hold raw newlines, so
            // parsing is unaffected.
            String line; while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    /** Questions for a subject and child grade; math widens to adjacent grades when too few. */
    public static List<Question> pick(Context context, String subject, int grade, int n, Random rnd) {
        if (!ensureLoaded(context)) return Collections.emptyList();
        List<Question> pool = new ArrayList<Question>();
        for (Question q : all) {
            if (!subject.equals(q.subject)) continue;
            // Chinese items are matched only from grade 4 up, and by tier; for example, grade 5
            // matches bank grade 6.
            if ("chinese".equals(subject)) { if (grade >= 4 && q.grade == tier(grade)) pool.add(q); }
            else { if (q.grade == grade) pool.add(q); }
        }
        // Only math widens: when exact-grade items number fewer than n, items one grade above and
        // below are added, so grade 3 adds grades 2 and 4.
        if (pool.size() < n && "math".equals(subject)) {
            for (Question q : all) {
                if ("math".equals(q.subject) && Math.abs(q.grade - grade) == 1) pool.add(q);
            }
        }
        Collections.shuffle(pool, rnd);
        // At most n items are returned, and fewer when the pool is smaller, so callers must accept
        // short lists.
        if (pool.size() > n) return new ArrayList<Question>(pool.subList(0, n));
        return pool;
    }

    /** Whether this subject/grade has any matching question. */
    public static boolean has(Context context, String subject, int grade) {
        if (!ensureLoaded(context)) return false;
        // Mirrors pick's filters without the math widening, so has can return false where pick
        // would still find adjacent-grade math.
        if ("chinese".equals(subject) && grade < 4) return false;
        for (Question q : all) {
            if (!subject.equals(q.subject)) continue;
            if ("chinese".equals(subject)) { if (q.grade == tier(grade)) return true; }
            else { if (q.grade == grade) return true; }
        }
        return false;
    }

    /** Map Chinese grades to bank tiers: up to 4 → 4, 5-6 → 6, above 6 → 9. */
    private static int tier(int grade) { return grade <= 4 ? 4 : (grade <= 6 ? 6 : 9); }
}
