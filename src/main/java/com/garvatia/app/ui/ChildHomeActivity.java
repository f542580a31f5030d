/*
 * The active child's own space: avatar, name, time left today, usage today and this week, quiz
 * history, and a button into the quiz.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.DayKey;
import com.garvatia.app.core.QuotaEngine;
import com.garvatia.app.core.TimeFmt;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.data.QuizSession;

import java.util.List;
import java.util.TimeZone;

public class ChildHomeActivity extends Activity {

    /** Text on a child's avatar: the saved emoji, else the first character of the name. */
    public static String avatarOf(Context context, long profileId) {
        String emoji = new Prefs(context).avatarEmoji(profileId);
        // A saved, non-empty emoji wins over the name.
        if (emoji != null && !emoji.isEmpty()) return emoji;
        Profile p = App.get().db().profile(profileId);
        // Fallback when there is no profile or no name.
        if (p == null || p.name == null || p.name.isEmpty()) return "🙂";
        // Takes the first code point, not the first char. A name starting with a supplementary
        // character, such as an emoji, gets both halves of its surrogate pair: charCount is 2
        // there and 1 otherwise.
        return p.name.substring(0, Character.charCount(p.name.codePointAt(0)));
    }

    @Override protected void onCreate(Bundle state) {
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_child_home);
        findViewById(R.id.btnEarn).setOnClickListener(v ->
                startActivity(new Intent(this, QuizActivity.class).putExtra("subject", "mixed")));
    }

    @Override protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        // Refreshing on every resume shows new voucher time after returning from a quiz.
        refresh();
    }

    private void refresh() {
        Db db = App.get().db();
        Profile p = db.profile(new Prefs(this).activeProfile());
        // With no profile, only the name view is set and the rest keep their layout text.
        if (p == null) { ((TextView) findViewById(R.id.childName)).setText("还没有孩子档案"); return; }
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        String today = DayKey.of(now, zone);
        long limit = QuotaEngine.limitMs(p.weekdayMin, p.weekendMin, DayKey.isWeekend(now, zone));
        long used = db.usedToday(p.id, today);
        // What is left comes from today's limit, the time used and the voucher time left now.
        long rem = QuotaEngine.remainingMs(limit, used, db.voucherRemaining(p.id, now));
        // A rolling seven days: from the day six days back through today. If today is a Wednesday,
        // it runs from the previous Thursday to today, not from the start of a calendar week.
        long week = db.usedBetween(p.id, DayKey.of(now - 6 * 86_400_000L, zone), today);
        // Sessions from seven days back until one millisecond past now.
        List<QuizSession> quizzes = db.quizSessions(p.id, now - 7 * 86_400_000L, now + 1);
        int passed = 0;
        StringBuilder history = new StringBuilder();
        for (QuizSession q : quizzes) {
            if (q.passed) passed++;
            // Each session adds one line of correct/total and a pass mark. trim() drops the final
            // newline when the text is set.
            history.append(q.correct).append('/').append(q.total).append(q.passed ? " 通过\n" : " 未通过\n");
        }
        ((TextView) findViewById(R.id.childAvatar)).setText(avatarOf(this, p.id));
        ((TextView) findViewById(R.id.childName)).setText(p.name);
        ((TextView) findViewById(R.id.childQuota)).setText("今天还能玩 " + TimeFmt.human(rem));
        ((TextView) findViewById(R.id.statToday)).setText("今天 " + TimeFmt.human(used));
        ((TextView) findViewById(R.id.statWeek)).setText("本周 " + TimeFmt.human(week));
        ((TextView) findViewById(R.id.statQuiz)).setText("答题 " + passed + "/" + quizzes.size());
        ((TextView) findViewById(R.id.quizHistory)).setText(history.length() == 0 ? "还没有答题记录" : history.toString().trim());
    }
}
