/*
 * Builds the child-scoped reward paths and POSTs a caller-prepared JSON body to each through a
 * fresh ApiClient. The child is addressed by its server id in the path, and ApiClient's result is
 * returned unchanged.
 */
package com.garvatia.app.net;

import android.content.Context;

import org.json.JSONObject;

/**
 * Uploads rewards earned on this device for one child — quiz sessions and vouchers.
 * All throw {@link ApiException}.
 */
public class RewardApi {
    private final Context context;

    public RewardApi(Context context) { this.context = context.getApplicationContext(); }

    public JSONObject uploadVoucher(long serverChildId, JSONObject v) throws ApiException {
        return new ApiClient(context).post("/v1/children/" + serverChildId + "/vouchers", v);
    }

    public JSONObject uploadQuiz(long serverChildId, JSONObject q) throws ApiException {
        return new ApiClient(context).post("/v1/children/" + serverChildId + "/quiz-sessions", q);
    }
}
