/*
 * A five-question quiz for the active child's grade and the chosen subject. Each tap marks the
 * option right or wrong, plays a sound and moves on; a pass earns a reward voucher and points.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.Question;
import com.garvatia.app.core.QuizGenerator;
import com.garvatia.app.core.Voucher;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.net.RewardSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QuizActivity extends Activity {
    /**
     * The number of questions asked of the generator. It may return fewer, so the rest of the code
     * uses questions.size().
     */
    public static final int TOTAL = 5;
    /**
     * 24 × 3,600,000 = 86,400,000 ms: a quiz voucher lasts one day from when it is earned.
     */
    private static final long VOUCHER_TTL_MS = 24 * 3600_000L;

    private Db db;
    private Prefs prefs;
    private Profile profile;
    /**
     * Starts empty so the isEmpty check and questions() work when there is no profile.
     */
    private List<Question> questions = new ArrayList<>();
    private int index, correct;
    /**
     * Blocks further taps between an answer and the next question.
     */
    private boolean answered;

    @Override protected void onCreate(Bundle state) {
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_quiz);
        db = App.get().db();
        prefs = new Prefs(this);
        findViewById(R.id.btnQuit).setOnClickListener(v -> finish());
        // A null or unknown subject is passed on as is, and subjectName labels it as mixed
        // practice.
        String subject = getIntent().getStringExtra("subject");
        ((TextView) findViewById(R.id.quizSubject)).setText(subjectName(subject));
        profile = db.profile(prefs.activeProfile());
        if (profile != null) questions = QuizGenerator.generate(this, profile.grade, TOTAL, subject, new Random());
        // The result card replaces the quiz, and showQuestion is never called.
        if (profile == null || questions.isEmpty()) {
            showResult("🙈", profile == null ? "还没有孩子档案" : "这一科暂时没有题目", "请家长先完成设置");
            return;
        }
        ((ProgressBar) findViewById(R.id.quizBar)).setMax(questions.size());
        showQuestion();
    }

    /**
     * Any other value, null included, maps to the mixed practice label.
     */
    private static String subjectName(String s) {
        if ("math".equals(s)) return "数学";
        if ("english".equals(s)) return "英语";
        if ("chinese".equals(s)) return "语文";
        return "混合练习";
    }

    private void showQuestion() {
        Question q = questions.get(index);
        // Re-enables taps for the new question.
        answered = false;
        ((TextView) findViewById(R.id.quizProgress)).setText((index + 1) + " / " + questions.size());
        ((ProgressBar) findViewById(R.id.quizBar)).setProgress(index);
        ((TextView) findViewById(R.id.quizScore)).setText("答对 " + correct);
        ((TextView) findViewById(R.id.quizPrompt)).setText(q.prompt);
        ((TextView) findViewById(R.id.quizFeedback)).setText("");
        LinearLayout box = findViewById(R.id.optionContainer);
        // Clears the previous question's buttons, so child i is always option i.
        box.removeAllViews();
        for (int i = 0; i < q.options.length; i++) {
            Button b = new Button(this);
            b.setAllCaps(false);
            b.setText(q.options[i]);
            b.setBackgroundResource(R.drawable.option_bg);
            final int choice = i;
            // answer uses choice as a child index in optionContainer, which holds because buttons
            // are added in option order.
            b.setOnClickListener(v -> answer(choice));
            box.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Marks the tapped option, then moves to the next question or the result. */
    void answer(int choice) {
        // A second tap during the 600 ms delay is ignored.
        if (answered) return;
        answered = true;
        Question q = questions.get(index);
        boolean right = q.isCorrect(choice);
        if (right) correct++;
        LinearLayout box = findViewById(R.id.optionContainer);
        box.getChildAt(choice).setBackgroundResource(right ? R.drawable.option_correct_bg : R.drawable.option_wrong_bg);
        // On a wrong pick, the right option is highlighted as well.
        if (!right) box.getChildAt(q.answerIndex).setBackgroundResource(R.drawable.option_correct_bg);
        ((TextView) findViewById(R.id.quizFeedback)).setText(right ? "答对了！" : "正确答案：" + q.options[q.answerIndex]);
        play(right ? R.raw.quiz_correct : R.raw.quiz_wrong);
        // Advanced now, so the delayed step below sees the next index.
        index++;
        // The 600 ms delay keeps the marking visible. After the fifth of five answers index is 5,
        // equal to the size, so finishQuiz runs.
        box.postDelayed(() -> { if (index < questions.size()) showQuestion(); else finishQuiz(); }, 600);
    }

    private void finishQuiz() {
        long now = System.currentTimeMillis();
        int total = questions.size();
        // The pass mark is capped at the number of questions asked. With quizPass 6 and 5
        // questions, 5 right pass; with quizPass 3, 3 right pass.
        boolean passed = correct >= Math.min(prefs.quizPass(profile.id), total);
        // Every attempt is recorded, passed or not.
        db.addQuizSession(profile.id, total, correct, passed, now);
        // Read on both paths but only granted on a pass.
        int minutes = prefs.quizReward(profile.id);
        if (passed) {
            db.addVoucher(profile.id, minutes, Voucher.SOURCE_QUIZ, now, VOUCHER_TTL_MS);
            // Points equal the number of correct answers.
            db.addPoints(profile.id, correct, "quiz", now);
        }
        play(passed ? R.raw.quiz_pass : R.raw.quiz_fail);
        if (new AuthApi(this).isLoggedIn()) {
            // Runs on the io executor off the main thread, and upload errors are dropped.
            App.get().io().execute(() -> { try { new RewardSync(this).upload(); } catch (Exception ignored) { } });
        }
        ((ProgressBar) findViewById(R.id.quizBar)).setProgress(total);
        ((TextView) findViewById(R.id.quizScore)).setText("答对 " + correct);
        showResult(passed ? "🎉" : "💪", "答对 " + correct + " / " + total,
                passed ? "获得 " + minutes + " 分钟，积分 " + db.points(profile.id) : "没有通过，再试一次吧");
    }

    private void showResult(String emoji, String title, String sub) {
        findViewById(R.id.quizCard).setVisibility(View.GONE);
        findViewById(R.id.resultGroup).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.resultEmoji)).setText(emoji);
        ((TextView) findViewById(R.id.resultTitle)).setText(title);
        ((TextView) findViewById(R.id.resultSub)).setText(sub);
        ((TextView) findViewById(R.id.quizSummary)).setText("及格线：答对 "
                + (profile == null ? 0 : prefs.quizPass(profile.id)) + " 题");
    }

    private void play(int sound) {
        try {
            MediaPlayer mp = MediaPlayer.create(this, sound);
            // MediaPlayer.create returns null when the sound cannot be prepared.
            if (mp == null) return;
            // Each player releases itself when playback ends.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception ignored) { }
    }

    /**
     * Returns the activity's own list, not a copy.
     */
    List<Question> questions() { return questions; }
}
