/*
 * Sends a child's usage records to the backend and fetches a usage report. It builds a new
 * ApiClient for each call and lets that client's ApiException reach the caller.
 */
package com.garvatia.app.net;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** 把本地聚合用量流水上传到后端，拉取用量报表。 */
public class UsageApi {
    private final Context context;

    public UsageApi(Context context) {
        this.context = context.getApplicationContext();
    }

    /** records: JSONArray of {packageName, day, usedMs} */
    public JSONObject upload(long childId, JSONArray records) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("records", records);
        } catch (Exception ignored) {
        }
        return new ApiClient(context).post("/v1/children/" + childId + "/usage", body);
    }

    public JSONObject report(long childId, int days) throws ApiException {
        // days goes into the query string as it is, so any int, including zero or a negative
        // value, is sent.
        return new ApiClient(context).get("/v1/children/" + childId + "/report?days=" + days);
    }
}
