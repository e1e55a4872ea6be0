package com.syvinix.http.okgoclient;

import com.lzy.okgo.request.base.Request;
import com.syvinix.http.common.Config;

import java.util.Map;

/**
 * Holds the Config that OkGoWrapper was given and prepares each request with the global headers.
 * The headers are read when a request is built, so entries added to the Config's map after
 * initialisation still reach it.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private Config config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Requests run on OkGo's one client, which OkGoWrapper built from the Config with its HTTPS
     * settings for both plain and HTTPS requests.
     */
    public void checkOkHttpClient(Request request, boolean isHttps) {
        Map<String, String> headers = config.getHeaders();
        if (headers != null) {
            request.headers(headers);
        }
    }
}
