/*
 * Builds quiz lists of an exact size from bank questions plus arithmetic generated on the fly. The
 * mixed overload reserves one English item and, from grade 4, one Chinese item, fills the
 * remaining room with bank math, and then tops up with next. The single-subject overload filters
 * the bank and tops up the same way. Generated questions pass through build, which places the
 * answer among three nearby distractors.
 */
package com.garvatia.app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Builds earnable quiz sets from the bank and numeric generator. */
public final class QuizGenerator {
    private QuizGenerator() {}

    /** At least one English and Chinese item when available, then math. */
    public static List<Question> generate(Context context, int grade, int total, Random rnd) {
        List<Question> fixed = new ArrayList<Question>();
        fixed.addAll(QuestionBank.pick(context, "english", grade, 1, rnd));
        if (grade >= 4) fixed.addAll(QuestionBank.pick(context, "chinese", grade, 1, rnd));
        List<Question> math = QuestionBank.pick(context, "math", grade, total, rnd);
        List<Question> out = new ArrayList<Question>(total);
        // room keeps bank math from crowding out the fixed items; for example, total 5 with two
        // fixed items admits three math items.
        int room = Math.max(0, total - fixed.size());
        for (int i = 0; i < math.size() && out.size() < room; i++) out.add(math.get(i));
        out.addAll(fixed);
        while (out.size() < total) out.add(next(grade, rnd));
        // Trims when the fixed items alone exceed total, for example total 1 when both English and
        // Chinese were found.
        if (out.size() > total) out = new ArrayList<Question>(out.subList(0, total));
        Collections.shuffle(out, rnd);
        return out;
    }

    /** A single subject filters the output; null or mixed uses the mixed set. */
    public static List<Question> generate(Context context, int grade, int total,
                                         String subject, Random rnd) {
        // Other subject strings go straight to the bank filter; top-ups are arithmetic even for
        // english or chinese.
        if (subject == null || "mixed".equals(subject)) {
            return generate(context, grade, total, rnd);
        }
        List<Question> out = new ArrayList<Question>(
                QuestionBank.pick(context, subject, grade, total, rnd));
        if (out.size() > total) out = new ArrayList<Question>(out.subList(0, total));
        while (out.size() < total) out.add(next(grade, rnd));
        Collections.shuffle(out, rnd);
        return out;
    }

    /** Generate total questions for grade; grades up to 5 primary, above middle. */
    public static List<Question> generate(int grade, int total, Random rnd) {
        List<Question> out = new ArrayList<Question>(total);
        for (int i = 0; i < total; i++) out.add(next(grade, rnd));
        return out;
    }

    public static Question next(int grade, Random rnd) {
        return grade <= 5 ? primary(grade, rnd) : middle(grade, rnd);
    }

    /** Primary arithmetic with answer-safe multiple choices. */
    private static Question primary(int grade, Random rnd) {
        String prompt; int answer;
        switch (rnd.nextInt(5)) {
            // Operand ranges: a sum of two values from 20 to 99; a difference of 50–99 minus
            // 10–48, which is always positive; a product of 2–9 and 2–10.
            case 0: { int a = 20 + rnd.nextInt(80), b = 20 + rnd.nextInt(80);
                prompt = a + " + " + b + " = ?"; answer = a + b; break; }
            case 1: { int a = 50 + rnd.nextInt(50), b = 10 + rnd.nextInt(39);
                prompt = a + " - " + b + " = ?"; answer = a - b; break; }
            case 2: { int a = 2 + rnd.nextInt(8), b = 2 + rnd.nextInt(9);
                prompt = a + " × " + b + " = ?"; answer = a * b; break; }
            // The dividend is built from the quotient, so division is always exact, e.g. b 4 and q
            // 7 give "28 ÷ 4 = ?".
            case 3: { int b = 2 + rnd.nextInt(8), q = 2 + rnd.nextInt(9), a = b * q;
                prompt = a + " ÷ " + b + " = ?"; answer = q; break; }
            default: { int a = 2 + rnd.nextInt(9), b = 2 + rnd.nextInt(9), c = 1 + rnd.nextInt(20);
                prompt = a + " × " + b + " + " + c + " = ?"; answer = a*b + c; break; }
        }
        return build(prompt, answer, rnd, true, grade);
    }

    /** Middle-school equation, percent, square, or signed arithmetic. */
    private static Question middle(int grade, Random rnd) {
        String prompt; int answer;
        switch (rnd.nextInt(4)) {
            case 0: { // ax ± b = c，整数解
                // x ranges from −9 to 9 and the right side is computed from it; for example, a 3,
                // x −2 and b −5 give "3x - 5 = -11".
                int x = rnd.nextInt(19) - 9;
                int a = 2 + rnd.nextInt(8);
                int b = rnd.nextInt(41) - 20;
                prompt = "解方程：" + a + "x " + (b >= 0 ? "+ " + b : "- " + (-b)) + " = " + (a*x + b) + "，x = ?";
                answer = x; return build(prompt, answer, rnd, false, grade);
            }
            case 1: { // 整十数的百分比
                int hundred = 2 + rnd.nextInt(9); int base = hundred * 10;
                // Bases from 20 to 100 in steps of 10 with 10, 20 or 50 percent always give a
                // whole answer, e.g. 20% of 70 is 14.
                int pct = new int[]{10, 20, 50}[rnd.nextInt(3)];
                prompt = base + " 的 " + pct + "% 是 ?"; answer = base * pct / 100;
                return build(prompt, answer, rnd, true, grade);
            }
            case 2: { int n = 2 + rnd.nextInt(14);
                prompt = n + "² = ?"; answer = n * n; return build(prompt, answer, rnd, true, grade); }
            default: { int a = rnd.nextInt(41) - 20, b = rnd.nextInt(41) - 20;
                prompt = a + " " + (b >= 0 ? "+ " + b : "- " + (-b)) + " = ?"; answer = a + b;
                return build(prompt, answer, rnd, false, grade); }
        }
    }

    /** 在答案附近生成三个无重复干扰项，判分始终以 answerIndex 为准。 */
    private static Question build(String prompt, int answer, Random rnd, boolean nonneg, int grade) {
        int[] c = new int[4]; int size = 0; c[size++] = answer; int g = 0;
        // Distractors are drawn within ±6 of the answer, rejecting negatives when nonneg is set
        // and skipping duplicates; g caps the loop at 400 attempts.
        while (size < 4 && g++ < 400) {
            int delta = 1 + rnd.nextInt(6), sign = rnd.nextBoolean() ? 1 : -1;
            int d = answer + sign * delta;
            if (nonneg && d < 0) continue;
            if (d == answer || contains(c, size, d)) continue;
            c[size++] = d;
        }
        // Any slots still empty take ascending values above the answer that are neither negative
        // under nonneg nor already present.
        int d = 1; while (size < 4) { int v = answer + d; if (!(nonneg && v < 0) && !contains(c, size, v)) c[size++] = v; d++; }
        // Fisher–Yates shuffle of the four slots; the scan then finds where the answer landed,
        // e.g. {12, 9, 10, 14} for answer 10 gives idx 2.
        for (int i = 3; i > 0; i--) { int j = rnd.nextInt(i+1); int t = c[i]; c[i] = c[j]; c[j] = t; }
        int idx = 0; for (int i = 0; i < 4; i++) if (c[i] == answer) { idx = i; break; }
        return new Question(prompt, answer, c, idx, grade);
    }

    private static boolean contains(int[] a, int n, int v) { for (int i = 0; i < n; i++) if (a[i] == v) return true; return false; }
}
