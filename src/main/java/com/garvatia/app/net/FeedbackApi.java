/*
 * Sends a feedback form, with optional attached images, to the backend's feedback endpoint and
 * returns the data object from the JSON reply. submit checks the base URL and opens a POST
 * connection, adding a bearer token when one is stored. It streams each text part through
 * writeField and each image through writeFile, closes the body with the final boundary, then reads
 * and parses the reply through read. Every Exception raised along the way reaches the caller as an
 * ApiException carrying a code, a message and the HTTP status.
 */
package com.garvatia.app.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits feedback as a multipart POST. The body is hand-built and written straight to the
 * connection's output stream; images are sent as {@code image/jpeg} parts.
 */
public class FeedbackApi {
    /**
     * The application context, used on each submit to read the stored token.
     */
    private final Context context;
    /**
     * Read once at construction, so a base URL configured later is not seen by this instance.
     */
    private final String baseUrl;

    public FeedbackApi(Context context) {
        this.context = context.getApplicationContext();
        this.baseUrl = ApiConfig.baseUrl(this.context);
    }

    public JSONObject submit(String category, String content, String contact,
                             String appVersion, String device, String osVersion,
                             List<File> images) throws ApiException {
        // Fails fast with code 1001 and status 0 before any network work when no server address is
        // set.
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new ApiException(1001, "请先登录或配置服务器地址", 0);
        }
        // A random UUID keeps the boundary unlikely to appear inside field values or image bytes.
        // Each part opens with "--" plus this boundary, and the body ends with it followed by
        // "--".
        String boundary = "----Garvatia" + UUID.randomUUID();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + "/v1/feedback").openConnection();
            conn.setRequestMethod("POST");
            // Both timeouts are in milliseconds: 15 s to connect and 30 s to read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The token is read fresh on each call; when it is null or empty the header is left
            // out and the request goes unauthenticated.
            String token = new TokenStore(context).token();
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Closing the stream at the end of this block completes the request body before
            // getResponseCode reads the reply.
            try (OutputStream out = conn.getOutputStream()) {
                // category and content are always written; a null value fails in writeField's
                // getBytes and ends up as the generic code 2000.
                writeField(out, boundary, "category", category);
                writeField(out, boundary, "content", content);
                // Optional fields are left out entirely when null rather than sent as empty parts.
                if (contact != null) writeField(out, boundary, "contact", contact);
                if (appVersion != null) writeField(out, boundary, "appVersion", appVersion);
                if (device != null) writeField(out, boundary, "device", device);
                if (osVersion != null) writeField(out, boundary, "osVersion", osVersion);
                if (images != null) {
                    // Each file becomes its own part, all under the same name "images", in list
                    // order.
                    for (File f : images) writeFile(out, boundary, "images", f);
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // HttpURLConnection exposes the body of an error status only through getErrorStream;
            // getInputStream would throw for status 400 and above.
            String body = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // A 401 is checked first, whatever the body holds, and always maps to 1002.
            if (status == 401) throw new ApiException(1002, "登录已失效，请重新登录", status);
            JSONObject json;
            try {
                // An empty or non-JSON body fails here, because read returns "" for a null stream.
                // It surfaces as code 2000 with the HTTP status in the message.
                json = new JSONObject(body == null ? "" : body);
            } catch (JSONException ex) {
                throw new ApiException(2000, "服务器返回格式不正确（HTTP " + status + "）", status);
            }
            // A reply without "code" defaults to -1, so even a 200 without it counts as a failure
            // below.
            int code = json.optInt("code", -1);
            String msg = json.optString("message", "提交失败");
            if (status >= 400 || code != 0) {
                // The server's code wins and the HTTP status is the fallback. For example, status
                // 500 with code 0 gives 500, and status 200 with code 42 gives 42.
                throw new ApiException(code == 0 ? status : code, msg, status);
            }
            JSONObject data = json.optJSONObject("data");
            // A missing data object yields an empty one, so callers never receive null.
            return data != null ? data : new JSONObject();
        } catch (ApiException e) {
            // Rethrown as is, so the specific codes above are not replaced by the generic handler
            // below.
            throw e;
        } catch (Exception e) {
            // Connection, timeout, file-read and write failures all collapse to code 2000 with
            // status 0.
            throw new ApiException(2000, "提交失败，请检查网络", 0);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Writes one text part: the boundary line, the disposition header, a blank line, the UTF-8
     * value, then CRLF.
     */
    private void writeField(OutputStream out, String boundary, String name, String value) throws Exception {
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every file is labelled image/jpeg whatever its contents, and is copied in 8 KB chunks so the
     * whole image is never held in memory.
     */
    private void writeFile(OutputStream out, String boundary, String name, File file) throws Exception {
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write("Content-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) out.write(buf, 0, n);
        }
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Buffers the whole stream and decodes it as UTF-8; a null stream, which getErrorStream can
     * return, gives "".
     */
    private String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) o.write(buf, 0, n);
            return o.toString("UTF-8");
        } finally {
            // The input stream is closed here because try-with-resources covers only the buffer.
            if (in != null) in.close();
        }
    }
}
