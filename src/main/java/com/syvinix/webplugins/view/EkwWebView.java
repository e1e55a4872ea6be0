/*
 * A WebView that adds one way to call page functions from native code, discarding the call's
 * result.
 */
package com.syvinix.webplugins.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 与前端交互的WebView：send 调用页面上名为 event 的函数，参数为 data 字符串
 */
public class EkwWebView extends WebView {
    public EkwWebView(Context context) {
        super(context);
    }

    public EkwWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void send(String event, String data) {
        // data is escaped into a JSON string literal while event is inserted as written, so
        // send("show", "a\"b") runs show("a\"b").
        evaluateJavascript(event + "(" + JSONObject.quote(data) + ")", null);
    }
}
