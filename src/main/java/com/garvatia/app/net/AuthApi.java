/*
 * Wraps the account endpoints over ApiClient and keeps TokenStore in step with them. login,
 * register and refresh pass the returned data to saveSession, which throws if no token came back.
 * sendCode and resetPassword return the server data without touching stored credentials. logout
 * calls the server only when a refresh token exists and clears the local tokens afterwards in
 * every case. Each call builds a new ApiClient, so it uses the base URL current at that moment.
 */
package com.garvatia.app.net;

import android.content.Context;

import org.json.JSONObject;

// 账号接口。登录/注册/刷新成功后保存 token 与 refreshToken，后续请求走 Bearer token。
public class AuthApi {

  private final Context context;
  private final TokenStore tokens;

  public AuthApi(Context context) {
    this.context = context.getApplicationContext();
    this.tokens = new TokenStore(this.context);
  }

  public JSONObject login(String phone, String password) throws ApiException {
    JSONObject body = new JSONObject();
    // The catch exists only because JSONObject.put declares the checked JSONException; fixed keys
    // with string values do not throw here.
    try {
      body.put("phone", phone);
      body.put("password", password);
    } catch (Exception ignore) {
    }
    // The path is under /v1/auth/, so ApiClient does not try a token refresh when this returns
    // 401.
    JSONObject data = new ApiClient(context).post("/v1/auth/login", body);
    saveSession(data, phone);
    return data;
  }

  public JSONObject register(String phone, String password, String code) throws ApiException {
    JSONObject body = new JSONObject();
    try {
      body.put("phone", phone);
      body.put("password", password);
      body.put("code", code);
    } catch (Exception ignore) {
    }
    JSONObject data = new ApiClient(context).post("/v1/auth/register", body);
    saveSession(data, phone);
    return data;
  }

  public JSONObject sendCode(String phone, String scene) throws ApiException {
    JSONObject body = new JSONObject();
    try {
      body.put("phone", phone);
      body.put("scene", scene);
    } catch (Exception ignore) {
    }
    return new ApiClient(context).post("/v1/auth/sms/send", body);
  }

  public JSONObject resetPassword(String phone, String code, String newPassword) throws ApiException {
    JSONObject body = new JSONObject();
    try {
      body.put("phone", phone);
      body.put("code", code);
      body.put("newPassword", newPassword);
    } catch (Exception ignore) {
    }
    return new ApiClient(context).post("/v1/auth/password/reset", body);
  }

  public JSONObject refresh() throws ApiException {
    String refreshToken = tokens.refreshToken();
    if (refreshToken == null || refreshToken.isEmpty()) {
      // Raised locally without a request, with the same code 1002 and status 401 that ApiClient
      // uses for an expired session.
      throw new ApiException(1002, "登录已失效，请重新登录", 401);
    }
    JSONObject body = new JSONObject();
    try {
      body.put("refreshToken", refreshToken);
    } catch (Exception ignore) {
    }
    // Unlike ApiClient.refreshSession, a failed call here leaves the stored tokens in place.
    JSONObject data = new ApiClient(context).post("/v1/auth/refresh", body);
    // Reuses the stored phone, since the refresh response is not read for one.
    saveSession(data, tokens.phone());
    return data;
  }

  public JSONObject me() throws ApiException {
    return new ApiClient(context).get("/v1/me");
  }

  public boolean isLoggedIn() {
    return tokens.hasToken();
  }

  public String phone() {
    return tokens.phone();
  }

  // 尽力通知服务器注销，无论成败都清除本地凭证
  public void logout() {
    String refreshToken = tokens.refreshToken();
    if (refreshToken != null && !refreshToken.isEmpty()) {
      try {
        JSONObject body = new JSONObject();
        body.put("refreshToken", refreshToken);
        // Any failure, ApiException included, is swallowed so the local clear below always runs.
        new ApiClient(context).post("/v1/auth/logout", body);
      } catch (Exception ignore) {
      }
    }
    tokens.clear();
  }

  private void saveSession(JSONObject data, String phone) throws ApiException {
    String token = data.optString("token", "");
    if (token.isEmpty()) {
      // Code 2000 with status 0 even though the HTTP exchange succeeded; stored tokens stay
      // unchanged.
      throw new ApiException(2000, "服务器没有返回登录凭证", 0);
    }
    // An absent refreshToken is stored as "", which refresh() later treats as none.
    tokens.save(token, data.optString("refreshToken", ""), phone);
  }
}
