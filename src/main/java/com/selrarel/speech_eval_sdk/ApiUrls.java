/*
 * Builds each service URL as the fixed host plus a path, then passes it through resolve so that
 * one override can point every endpoint elsewhere.
 */
package com.selrarel.speech_eval_sdk;

/**
 * 服务地址。系统属性 app.server.url（如 http://127.0.0.1:8080）设置时，请求改发到该地址，路径与参数不变。
 */
public class ApiUrls {
    private static final String HOST = "https://soe.selrarel.example";

    /**
     * 评测WebSocket地址
     */
    public static String websocketUrl(SpeechEval.LangType langType, SpeechEval.Mode mode) {
        // langType contributes its value and mode its string form. Replacing the leading "http"
        // turns https into wss and http into ws, also after an override.
        return resolve(HOST + "/v1/evaluate?langType=" + langType.getValue() + "&mode=" + mode)
                .replaceFirst("^http", "ws");
    }

    /**
     * 日志上传地址
     */
    public static String uploadLogUrl() {
        return resolve(HOST + "/v1/log/upload");
    }

    /**
     * 在线评测token地址
     */
    public static String tokenUrl() {
        return resolve(HOST + "/v1/auth/token");
    }

    /**
     * 离线联网激活地址
     */
    public static String activateUrl() {
        return resolve(HOST + "/v1/auth/activate");
    }

    /**
     * 激活码校验地址
     */
    public static String checkUrl() {
        return resolve(HOST + "/v1/auth/check");
    }

    private static String resolve(String url) {
        String base = System.getProperty("app.server.url");
        if (base == null || base.isEmpty()) {
            return url;
        }
        // Trailing slashes on the base are dropped and everything after HOST is kept, so a base
        // ending in "/" followed by "/v1/auth/token" gives no double slash.
        return base.replaceAll("/+$", "") + url.substring(HOST.length());
    }
}
