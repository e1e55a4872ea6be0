/*
 * Connects page scripts to one activity. Each bridge forwards customizedLocalEvent to the
 * EkwWebBaseAct it was built with. CommonData sits in a static field that every bridge and
 * activity share.
 */
package com.syvinix.webplugins.jsbridge;

import android.webkit.JavascriptInterface;

import com.syvinix.webplugins.EkwWebBaseAct;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面调用原生的接口（window.EkwJsBridge），以及页面共用的数据
 */
public class EkwJsBridge {
    public static final String NAME = "EkwJsBridge";
    /**
     * Because this field is static, the last activity to call setCommData decides what every page
     * reads. It stays null until that first call.
     */
    private static CommonData sCommonData;
    private final EkwWebBaseAct mAct;

    public EkwJsBridge(EkwWebBaseAct act) {
        mAct = act;
    }

    public static void setCommData(CommonData commonData) {
        sCommonData = commonData;
    }

    public static CommonData getCommData() {
        return sCommonData;
    }

    /**
     * 页面事件：type 为事件名，json 为参数
     */
    @JavascriptInterface
    public boolean customizedLocalEvent(String type, String json) {
        // WebView runs this on a background thread, not the main thread, so the activity's handler
        // runs there too.
        return mAct.customizedLocalEvent(type, json);
    }

    public static class CommonData {
        public String uid;
        public String token;
        public boolean useHttps;
        public Map<String, String> httpParams = new HashMap<>();
        public Map<String, String> httpHeaders = new HashMap<>();
        public String downloadPath;
    }
}
