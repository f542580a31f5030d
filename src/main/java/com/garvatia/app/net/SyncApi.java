/*
 * Wraps the two sync endpoints: pull fetches server state with a GET, and push sends the children,
 * apps and schedules arrays together in one POST body. Each call uses a fresh ApiClient.
 */
package com.garvatia.app.net;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client for the bidirectional sync endpoints. Throws {@link ApiException} on failure. */
public class SyncApi {
    private final Context context;

    public SyncApi(Context context) { this.context = context.getApplicationContext(); }

    /** GET /v1/sync/pull → data envelope {children:[], apps:[], schedules:[]}. */
    public JSONObject pull() throws ApiException {
        return new ApiClient(context).get("/v1/sync/pull");
    }

    /** POST /v1/sync/push with children, apps and schedules. */
    public JSONObject push(JSONArray children, JSONArray apps, JSONArray schedules) throws ApiException {
        JSONObject body = new JSONObject();
        // A failed put is ignored, so the request still goes out with whichever keys were added.
        // Putting a null array removes its key rather than sending null.
        try {
            body.put("children", children);
            body.put("apps", apps);
            body.put("schedules", schedules);
        } catch (Exception ignored) { }
        return new ApiClient(context).post("/v1/sync/push", body);
    }
}
