/*
 * Sends JSON requests to the configured base URL and unwraps a response envelope of code, message
 * and data. request() attaches the stored bearer token, parses the body from the normal or the
 * error stream, and turns every failure into an ApiException. When the server reports an invalid
 * token (HTTP 401 or code 1002) on a path outside /v1/auth/, refreshSession() swaps in a new token
 * under a static lock, and the original request is replayed once with retry turned off. The base
 * URL is read once in the constructor, so a changed address applies only to instances created
 * afterwards.
 */
package com.garvatia.app.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// HTTP 客户端（HttpURLConnection）。职责：自动注入 Bearer token、把 code!=0 解码成 ApiException、HTTP 401 或 code=1002 时刷新 token 并重放一次。
public class ApiClient {

  private static final int CONNECT_TIMEOUT_MS = 10000;
  private static final int READ_TIMEOUT_MS = 15000;
  /**
   * Static, so refreshes from every instance and thread run one at a time.
   */
  private static final Object REFRESH_LOCK = new Object();

  private final Context context;
  private final String baseUrl;

  public ApiClient(Context context) {
    this.context = context.getApplicationContext();
    this.baseUrl = ApiConfig.baseUrl(this.context);
  }

  public JSONObject get(String path) throws ApiException {
    return request("GET", path, null, true);
  }

  public JSONObject post(String path, JSONObject body) throws ApiException {
    return request("POST", path, body, true);
  }

  public JSONObject put(String path, JSONObject body) throws ApiException {
    return request("PUT", path, body, true);
  }

  // 统一请求入口。retryOnAuth：401 时是否允许刷新 token 并重放一次（刷新接口自身传 false 防递归）。
  private JSONObject request(String method, String path, JSONObject body, boolean retryOnAuth)
      throws ApiException {
    // Fails with code 1001 and status 0 before any network call when no address is configured.
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new ApiException(1001, "请先填写服务器地址", 0);
    }
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
      conn.setRequestMethod(method);
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(READ_TIMEOUT_MS);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("User-Agent", "Garvatia-Android");

      // The token is read fresh on each call, so the replay after a refresh sends the new token.
      String token = new TokenStore(context).token();
      if (token != null && !token.isEmpty()) {
        conn.setRequestProperty("Authorization", "Bearer " + token);
      }

      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends an exact Content-Length instead of buffering or chunking the
        // body.
        conn.setFixedLengthStreamingMode(payload.length);
        try (OutputStream os = conn.getOutputStream()) {
          os.write(payload);
        }
      }

      int status = conn.getResponseCode();
      // For 4xx and 5xx, getInputStream throws, so the body comes from getErrorStream; that can be
      // null, in which case read() returns "".
      InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      String text = read(stream);
      JSONObject resp;
      try {
        // An empty body fails to parse and becomes code 2000 carrying the HTTP status, except
        // after a 401, which goes on to the expired-token handling below.
        resp = new JSONObject(text == null ? "" : text);
      } catch (JSONException e) {
        // 服务器返回的不是 JSON，保留 HTTP 状态码；401 仍按登录失效处理
        if (status != 401) {
          throw new ApiException(2000, "服务器返回格式不正确（HTTP " + status + "）", status);
        }
        resp = new JSONObject();
      }
      // A missing code becomes -1, so it fails the code != 0 check below.
      int code = resp.optInt("code", -1);
      String message = resp.optString("message", "请求失败");

      boolean tokenInvalid = status == 401 || code == 1002;
      if (tokenInvalid) {
        // The retry needs permission, a token that was actually sent, a path outside /v1/auth/ so
        // login and refresh errors surface directly, and a successful refresh. The replay passes
        // false, so a second 401 throws instead of looping.
        if (retryOnAuth && token != null && !token.isEmpty()
            && !path.startsWith("/v1/auth/") && refreshSession(token)) {
          return request(method, path, body, false);
        }
        throw new ApiException(1002, message.isEmpty() ? "登录已失效，请重新登录" : message, status);
      }

      if (status >= 400 || code != 0) {
        // If the HTTP status failed but code is 0, the status becomes the error code: HTTP 500
        // with code 0 gives ApiException(500, ...).
        throw new ApiException(code == 0 ? status : code, message, status);
      }
      JSONObject data = resp.optJSONObject("data");
      // A missing data field yields an empty object, so callers never receive null.
      return data != null ? data : new JSONObject();
    } catch (ApiException e) {
      // Rethrown as is so the general catch below does not replace specific codes with 2000.
      throw e;
    } catch (Exception e) {
      // I/O errors, timeouts and malformed URLs all become code 2000 with status 0.
      throw new ApiException(2000, "网络连接失败，请检查服务器地址", 0);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private boolean refreshSession(String staleToken) {
    synchronized (REFRESH_LOCK) {
      TokenStore store = new TokenStore(context);
      String current = store.token();
      // 其他线程已刷新过，直接沿用新 token
      if (current != null && !current.equals(staleToken)) return true;
      String refreshToken = store.refreshToken();
      if (refreshToken == null || refreshToken.isEmpty()) return false;
      JSONObject body = new JSONObject();
      try {
        body.put("refreshToken", refreshToken);
        // retryOnAuth is false and the path is under /v1/auth/, so a rejected refresh throws here
        // instead of recursing. The call runs while the lock is held.
        JSONObject data = request("POST", "/v1/auth/refresh", body, false);
        String nextToken = data.optString("token", "");
        if (nextToken.isEmpty()) return false;
        // Keeps the stored phone; an absent refreshToken is saved as "".
        store.save(nextToken, data.optString("refreshToken", ""), store.phone());
        return true;
      } catch (ApiException e) {
        // If the refresh itself is rejected as unauthorized, the stored credentials are cleared,
        // so later requests go out without a token.
        if (e.unauthorized()) store.clear();
        return false;
      } catch (Exception e) {
        // Any other failure returns false, and the caller then throws 1002.
        return false;
      }
    }
  }

  /**
   * Reads the whole stream as UTF-8 and closes it.
   */
  private String read(InputStream stream) throws Exception {
    if (stream == null) return "";
    try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
      }
      return out.toString("UTF-8");
    }
  }
}
