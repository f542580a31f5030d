/*
 * Drains the Db usage outbox to the backend in up to five rounds of 200 items, so one call sends
 * at most 1000 items. Each round groups the items by the server id of their profile, posts one
 * upload per server id, and then marks the items of each group the server saved whole as uploaded.
 * Items whose profile has no server id, or whose group was saved only in part, stay pending.
 */
package com.garvatia.app.net;

import android.content.Context;

import com.garvatia.app.data.Db;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 把待上传的用量流水从 Db outbox 上传到后端，按 profile 的服务端 id 分组。 */
public class UsageSync {
    private final Context context;
    private final Db db;
    private final UsageApi api;

    private static final int BATCH = 200;

    public UsageSync(Context context) {
        this.context = context.getApplicationContext();
        this.db = new Db(this.context);
        this.api = new UsageApi(this.context);
    }

    /** 循环上传直到 outbox 空或不再产生进展；返回本轮共标记已同步的条数。 */
    public int upload() throws ApiException {
        int uploaded = 0;
        for (int round = 0; round < 5; round++) {
            List<Db.OutboxItem> batch = db.pendingUsage(BATCH);
            if (batch.isEmpty()) break;

            // serverId -> 该 profile 待上传的明细
            Map<Long, JSONArray> byServer = new LinkedHashMap<>();
            // The LinkedHashMap keeps uploads in the order each server id first appears. For
            // example, items for profiles A and B that both map to server 7, plus an item for C
            // with no server id, give one upload of two records to 7 and leave C pending.
            for (Db.OutboxItem item : batch) {
                long serverId = db.serverId(item.profileId);
                if (serverId <= 0) continue; // profile 还没有服务端 id，跳过
                JSONArray arr = byServer.get(serverId);
                if (arr == null) {
                    arr = new JSONArray();
                    byServer.put(serverId, arr);
                }
                try {
                    JSONObject rec = new JSONObject();
                    rec.put("packageName", item.packageName);
                    rec.put("day", item.day);
                    rec.put("usedMs", item.usedMs);
                    arr.put(rec);
                } catch (Exception ignored) {
                }
            }

            // Every item in this batch lacked a server id, so nothing can be sent on this call.
            if (byServer.isEmpty()) break;

            boolean progressed = false;
            Set<Long> savedAll = new HashSet<>();
            for (Map.Entry<Long, JSONArray> en : byServer.entrySet()) {
                // An ApiException ends the whole call here, before this round's items are marked;
                // rounds that already finished stay marked.
                JSONObject resp = api.upload(en.getKey(), en.getValue());
                // A response without "saved" counts as saving the whole group.
                int saved = resp.optInt("saved", en.getValue().length());
                if (saved > 0) progressed = true;
                if (saved >= en.getValue().length()) savedAll.add(en.getKey());
            }
            if (!progressed) break; // 一条都没保存成功时停止

            // 整组都已保存的条目标记为已上传；其余留待下次
            for (Db.OutboxItem item : batch) {
                if (savedAll.contains(db.serverId(item.profileId))) {
                    db.markUsageUploaded(item.profileId, item.packageName, item.day, item.usedMs);
                    uploaded++;
                }
            }
        }
        return uploaded;
    }
}
