/*
 * Turns a path and parameter map into a URL under the configured base address, sends a GET with
 * the stored cookie, and reduces the reply to an ApiResponse. The request method reads the body
 * from the normal or error stream and parses it as JSON when it can. It takes the code from the
 * body's code field or else the HTTP status, then decides success through a fixed order of checks.
 * Every failure, exceptions included, comes back as an ApiResponse rather than being thrown.
 */
package celia.adwadg.iwm.api;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.config.ModConfig;
import celia.adwadg.iwm.util.CookieManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 音乐 API 客户端
 * 以 HTTP GET 请求 ModConfig.API_BASE_URL 下的接口，带上 CookieManager 保存的 cookie，
 * 把响应包装成 ApiResponse。所有请求都是同步的，调用方自行放到后台线程。
 */
public class NeteaseMusicApi {

    /**
     * Code in the body that marks a successful answer.
     */
    private static final int SUCCESS_CODE = 200;

    private NeteaseMusicApi() {
    }

    /**
     * 发送 GET 请求，body 的 code 不是 200 时视为失败（data 为 null）。
     */
    static ApiResponse get(String path, Map<String, String> params) {
        return get(path, params, false);
    }

    /**
     * 发送 GET 请求。
     *
     * @param path 接口路径，例如 "/song/url"
     * @param params 查询参数，值为 null 的参数不发送；按插入顺序拼接
     * @param keepBodyOnAnyCode 为 true 时只要响应体是 JSON 对象，就把整个响应体作为 data
     *                          （例如二维码状态检测，调用方自己读取 800/801/802/803）
     * @return 从不返回 null
     */
    static ApiResponse get(String path, Map<String, String> params, boolean keepBodyOnAnyCode) {
        HttpURLConnection connection = null;
        try {
            String url = buildUrl(path, params);
            IWannaMusic.LOGGER.debug("API 请求: {}", url);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Timeouts and, below, the cookie are read again on every request, so a changed config
            // value or a newly saved login applies to the next call.
            connection.setConnectTimeout(ModConfig.CONNECTION_TIMEOUT.get());
            connection.setReadTimeout(ModConfig.READ_TIMEOUT.get());
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            String cookie = headerSafeCookie(CookieManager.loadCookie());
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }

            // The request is sent here; an unreachable host or a timeout throws and ends up in the
            // catch below with code -1.
            int httpStatus = connection.getResponseCode();
            boolean httpOk = httpStatus >= 200 && httpStatus < 300;
            // HttpURLConnection throws from getInputStream on error statuses, so their bodies come
            // from the error stream, which may be null and then reads as an empty string.
            String body = readBody(httpOk ? connection.getInputStream() : connection.getErrorStream());

            JsonElement json = parseJson(body);
            // obj is null for an unparseable body and for JSON that is not an object, such as an
            // array.
            JsonObject obj = json != null && json.isJsonObject() ? json.getAsJsonObject() : null;

            // A body without a code counts by its HTTP status.
            int code = httpStatus;
            // Only a primitive code is read, so {"code":{}} keeps the HTTP status, and so does a
            // code like "abc" that cannot be parsed.
            if (obj != null && obj.has("code") && obj.get("code").isJsonPrimitive()) {
                try {
                    code = obj.get("code").getAsInt();
                } catch (NumberFormatException e) {
                    code = httpStatus;
                }
            }

            // Checked before the HTTP status, so an error status with a JSON object body still
            // returns that body; a body that is not an object falls through to the normal checks.
            if (keepBodyOnAnyCode && obj != null) {
                return new ApiResponse(code == SUCCESS_CODE, code, obj, bodyMessage(obj, "code=" + code));
            }

            // An error status fails even if the body claims code 200; the body's message is
            // preferred, else text such as "HTTP 502".
            if (!httpOk) {
                String message = bodyMessage(obj, null);
                IWannaMusic.LOGGER.warn("API 请求失败: {} HTTP {} {}", path, httpStatus, message != null ? message : "");
                return ApiResponse.failure(code, message != null ? message : "HTTP " + httpStatus);
            }

            // Reached only with a 2xx status, so an empty or malformed 2xx body fails with the
            // HTTP status as its code.
            if (json == null) {
                IWannaMusic.LOGGER.warn("API 响应不是有效的 JSON: {}", path);
                return ApiResponse.failure(code, "响应不是有效的 JSON");
            }

            // A 2xx body such as {"code":301,"msg":"x"} fails with code 301 and message x, while a
            // JSON array sent with HTTP 200 has no code field and succeeds.
            if (code != SUCCESS_CODE) {
                String message = bodyMessage(obj, "code=" + code);
                IWannaMusic.LOGGER.warn("API 返回错误: {} code={} {}", path, code, message);
                return ApiResponse.failure(code, message);
            }

            return new ApiResponse(true, code, json, bodyMessage(obj, "success"));
        } catch (Exception e) {
            // Any exception, such as a malformed base address in the config, becomes a failure
            // with code -1; an UnknownHostException with message m gives "UnknownHostException:
            // m".
            IWannaMusic.LOGGER.warn("API 请求异常: {} {}", path, e.toString());
            String message = e.getMessage() != null ? e.getClass().getSimpleName() + ": " + e.getMessage()
                    : e.getClass().getSimpleName();
            return ApiResponse.failure(-1, message);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 拼接基础地址、路径和 URL 编码后的查询参数。
     */
    private static String buildUrl(String path, Map<String, String> params) {
        // Trimming and the loop strip every trailing slash, so a base ending in "//" still joins
        // the path with exactly one slash.
        String base = ModConfig.API_BASE_URL.get().trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        StringBuilder url = new StringBuilder(base);
        // A path without a leading slash gets one, so "lyric" and "/lyric" give the same URL.
        url.append(path.startsWith("/") ? path : "/" + path);

        if (params != null) {
            // The first non-null value takes '?' and later ones '&'; if every value is null no '?'
            // is written, and a blank cat followed by limit 50 gives ?limit=50.
            char separator = '?';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                url.append(separator)
                   .append(encode(entry.getKey()))
                   .append('=')
                   .append(encode(entry.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }

    /**
     * UTF-8 percent-encoding; a space becomes %20 rather than '+', which every server decodes the
     * same way (a literal '+' is already %2B).
     */
    private static String encode(String value) {
        // For example "a+b c" encodes to a%2Bb%20c.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A header value may not hold line breaks, so a cookie file edited by hand still works.
     */
    private static String headerSafeCookie(String cookie) {
        if (cookie == null) {
            return null;
        }
        // A cookie of only whitespace or line breaks becomes null, so no Cookie header is sent.
        String value = cookie.replace('\r', ' ').replace('\n', ' ').trim();
        return value.isEmpty() ? null : value;
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Bytes are collected in full before decoding, so a UTF-8 character split across two
            // reads stays intact.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static JsonElement parseJson(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            // Gson throws a RuntimeException on malformed text; catching it makes a bad body null
            // rather than an exception.
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The body's message, or else its msg, or else the fallback.
     */
    private static String bodyMessage(JsonObject obj, String fallback) {
        if (obj != null) {
            // message wins over msg, and an empty or non-primitive value is passed over, so
            // {"message":"","msg":"x"} gives x.
            for (String key : new String[] {"message", "msg"}) {
                if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
                    String text = obj.get(key).getAsString();
                    if (!text.isEmpty()) {
                        return text;
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * API 响应
     * 成功时 data 为调用方要读取的 JSON（整个响应体或其中一个字段），失败时 data 为 null（keepBodyOnAnyCode 的请求除外），
     * message 说明原因。
     */
    public static class ApiResponse {
        private final boolean success;
        private final int code;
        private final JsonElement data;
        private final String message;

        /**
         * Package-private, so only classes in this package build responses; MusicService uses it
         * to narrow data.
         */
        ApiResponse(boolean success, int code, JsonElement data, String message) {
            this.success = success;
            this.code = code;
            this.data = data;
            this.message = message;
        }

        static ApiResponse failure(int code, String message) {
            return new ApiResponse(false, code, null, message);
        }

        /**
         * 响应体 code 为 200 时为 true
         */
        public boolean isSuccess() {
            return success;
        }

        /**
         * 响应数据，失败时为 null（keepBodyOnAnyCode 的请求除外）
         */
        public JsonElement getData() {
            return data;
        }

        /**
         * 结果说明；失败时为响应体的 message/msg、HTTP 状态或异常信息
         */
        public String getMessage() {
            return message;
        }

        /**
         * 响应体的 code；没有 code 时为 HTTP 状态码，请求异常时为 -1
         */
        public int getCode() {
            return code;
        }
    }
}
