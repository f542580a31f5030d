/*
 * Resolves and checks the server base URL. baseUrl() prefers a non-empty address saved in Prefs
 * over the bundled default string. setBaseUrl() trims the input, strips trailing slashes,
 * validates the result and then saves it.
 */
package com.garvatia.app.net;

import android.content.Context;

import com.garvatia.app.R;
import com.garvatia.app.data.Prefs;

import java.util.Locale;

// 服务器地址来源：Prefs 中有值则优先，否则使用 R.string.api_base_url_default。
public final class ApiConfig {

  private ApiConfig() {}

  // 当前生效的 base URL。
  public static String baseUrl(Context context) {
    String saved = new Prefs(context).apiBaseUrl();
    if (saved != null && !saved.isEmpty()) {
      return saved;
    }
    return context.getString(R.string.api_base_url_default);
  }

  // 校验后保存用户改的地址。公网必须 https，http 仅允许局域网/回环
  // trim 并去掉尾部斜杠，校验失败抛 IllegalArgumentException（含面向用户的说明）
  public static void setBaseUrl(Context context, String raw) {
    String value = normalize(raw);
    validate(value);
    // A blank input normalizes to "" and passes validation, so saving it makes baseUrl() fall back
    // to the default.
    new Prefs(context).setApiBaseUrl(value);
  }

  // trim 并去掉尾部斜杠，null 视为空串。
  private static String normalize(String raw) {
    String value = raw == null ? "" : raw.trim();
    while (value.endsWith("/")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  // 仅校验不保存。null 或空串视为合法。
  public static void validate(String raw) {
    if (raw == null || raw.isEmpty()) return;
    // Lowercasing makes the scheme check case-insensitive and also lowercases the host compared
    // below.
    String lower = raw.toLowerCase(Locale.ROOT);
    if (lower.startsWith("https://")) return;
    if (!lower.startsWith("http://")) {
      throw new IllegalArgumentException("服务器地址要以 http:// 或 https:// 开头");
    }
    // http：只允许局域网/回环
    String host = lower.substring("http://".length());
    host = host.split("[/?#]", 2)[0];
    // The user-info part, up to the last '@', is not the host.
    host = host.substring(host.lastIndexOf('@') + 1);
    int colon = host.indexOf(':');
    if (colon >= 0) host = host.substring(0, colon);
    if (!isPrivateHost(host)) {
      throw new IllegalArgumentException("公网地址必须使用 HTTPS");
    }
  }

  private static boolean isPrivateHost(String host) {
    if (host.equals("localhost") || host.equals("127.0.0.1")) return true;
    // The range prefixes below hold only for a numeric address, not for a name such as
    // 10.example.com.
    if (!host.matches("[0-9.]+")) return false;
    if (host.startsWith("10.") || host.startsWith("192.168.")) return true;
    if (host.startsWith("172.")) {
      String[] parts = host.split("\\.");
      if (parts.length >= 2) {
        try {
          int second = Integer.parseInt(parts[1]);
          return second >= 16 && second <= 31;
        } catch (NumberFormatException ignored) {
          return false;
        }
      }
    }
    return false;
  }
}
