/*
 * Uploads locally pending vouchers and quiz sessions in rounds of up to BATCH of each kind, for at
 * most five rounds. Each record becomes a JSON body, is sent through RewardApi under its child's
 * server id, and is marked synced in Db only after the upload returns, so a failed record stays
 * pending for the next run. A round that uploads nothing ends the loop early.
 */
package com.garvatia.app.net;

import android.content.Context;

import com.garvatia.app.data.Db;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pushes this device's pending rewards (vouchers + quiz sessions) to the backend. Records of
 * children without a server id are skipped; failed uploads are left pending. Best-effort.
 */
public class RewardSync {
    /**
     * The per-round cap for each kind; with the five-round limit, one upload() call handles at
     * most 250 vouchers and 250 quiz sessions.
     */
    private static final int BATCH = 50;
    private final Context context;
    private final Db db;
    private final RewardApi api;

    public RewardSync(Context context) {
        this.context = context.getApplicationContext();
        this.db = new Db(this.context);
        this.api = new RewardApi(this.context);
    }

    /** @return records uploaded. */
    public int upload() throws ApiException {
        int uploaded = 0;
        for (int loop = 0; loop < 5; loop++) {
            // Each round re-queries the pending rows, which relies on the mark*Synced calls
            // removing uploaded rows from these lists.
            List<Db.VoucherUpload> vouchers = db.pendingVouchers(BATCH);
            List<Db.QuizUpload> quizzes = db.pendingQuizzes(BATCH);
            if (vouchers.isEmpty() && quizzes.isEmpty()) break;
            boolean progress = false;
            for (Db.VoucherUpload v : vouchers) {
                long serverId = db.serverId(v.profileId);
                // A value of zero or below means the child has no server id yet.
                if (serverId <= 0) continue;
                // Any exception from building or sending one record is swallowed, so a single bad
                // upload does not stop the rest of the batch.
                try {
                    JSONObject body = new JSONObject();
                    body.put("clientRef", v.clientRef);
                    body.put("minutes", v.minutes);
                    body.put("source", source(v.source));
                    // Sent as an ISO-8601 UTC string; for example 0 becomes
                    // "1970-01-01T00:00:00Z".
                    body.put("expiresAt", Instant.ofEpochMilli(v.expiresAt).toString());
                    api.uploadVoucher(serverId, body);
                    db.markVoucherSynced(v.id);
                    uploaded++; progress = true;
                } catch (Exception ignored) { }
            }
            for (Db.QuizUpload q : quizzes) {
                long serverId = db.serverId(q.profileId);
                if (serverId <= 0) continue;
                try {
                    JSONObject body = new JSONObject();
                    body.put("clientRef", q.clientRef);
                    body.put("total", q.total);
                    body.put("correct", q.correct);
                    body.put("passed", q.passed);
                    body.put("createdAt", Instant.ofEpochMilli(q.createdAt).toString());
                    api.uploadQuiz(serverId, body);
                    db.markQuizSynced(q.id);
                    uploaded++; progress = true;
                } catch (Exception ignored) { }
            }
            // Stops when a whole round uploaded nothing, for example when every remaining record
            // belongs to a child without a server id.
            if (!progress) break;
        }
        return uploaded;
    }

    /**
     * Normalizes the source to one of three lowercase values. For example "QUIZ" becomes "quiz",
     * while null or "bonus" becomes "parent".
     */
    private String source(String s) {
        if (s == null) return "parent";
        s = s.toLowerCase(Locale.ROOT);
        return (s.equals("quiz") || s.equals("points") || s.equals("parent")) ? s : "parent";
    }
}
