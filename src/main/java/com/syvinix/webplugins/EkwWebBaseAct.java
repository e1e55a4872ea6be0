/*
 * Hosts a web page in an EkwWebView with a loading view and a retry view. onCreate inflates the
 * layout, wires the views and the JavaScript bridge, lets a subclass set the url and shared data,
 * and publishes that data to EkwJsBridge before loading the page. Page events come back through
 * the bridge to customizedLocalEvent, which handles playAudio itself and leaves other types to
 * subclasses. A finished page hides the loading view, and a main-frame error shows the retry view,
 * whose button reloads.
 */
package com.syvinix.webplugins;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvinix.webplugins.jsbridge.EkwJsBridge;
import com.syvinix.webplugins.view.EkwWebView;
import com.web.old.R;

import org.json.JSONObject;

/**
 * 网页容器基类：加载 mMainUrl，页面通过 EkwJsBridge 把事件交给 customizedLocalEvent，
 * 原生通过 mWebView.send 回调页面
 */
public class EkwWebBaseAct extends AppCompatActivity {
    public EkwWebView mWebView;
    protected EkwJsBridge.CommonData mJsCommonData;
    protected String mMainUrl;
    protected boolean mIsAppDo = true;
    protected ImageView mLoadIv;
    protected View mAgainLoadingView;
    protected TextView mAgainLoadTv;
    private View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold every id that initViews looks up, or findViewById returns null and
        // the later calls on that view throw.
        setContentView(R.layout.act_ekw_web_base);
        initViews();
        // setupData runs before setCommData and loadUrl, so what a subclass assigns there is what
        // gets published and loaded.
        setupData();
        // The static data is replaced on every onCreate, so a subclass that sets nothing makes it
        // null for all pages.
        EkwJsBridge.setCommData(mJsCommonData);
        startLoadAnim();
        // If setupData set no url, nothing is loaded.
        if (mMainUrl != null) {
            mWebView.loadUrl(mMainUrl);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initViews() {
        mWebView = findViewById(R.id.ekw_web_view);
        mLoadingView = findViewById(R.id.ekw_loading_layout);
        mLoadIv = findViewById(R.id.ekw_loading_iv);
        mAgainLoadingView = findViewById(R.id.ekw_again_loading_layout);
        mAgainLoadTv = findViewById(R.id.ekw_again_load_tv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // Page scripts reach the bridge as window.EkwJsBridge, and only its @JavascriptInterface
        // methods can be called.
        mWebView.addJavascriptInterface(new EkwJsBridge(this), EkwJsBridge.NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the retry button makes the loading view visible again.
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the retry view, so a failed image or script inside
                // a loaded page is ignored.
                if (request.isForMainFrame()) {
                    mAgainLoadingView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Retry swaps the error view for the loading view before reloading, so the next
        // onPageFinished hides it again.
        mAgainLoadTv.setOnClickListener(v -> {
            mAgainLoadingView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            mWebView.reload();
        });
    }

    /**
     * 页面加载前调用，子类在此设置 mMainUrl 和 mJsCommonData
     */
    protected void setupData() {
    }

    protected void startLoadAnim() {
    }

    /**
     * 页面事件，返回是否已处理
     */
    public boolean customizedLocalEvent(String type, String json) {
        if ("playAudio".equals(type)) {
            try {
                String src = new JSONObject(json).optString("src");
                // A src starting with http is played from the network. Otherwise only its file
                // name is kept and joined to the shared downloadPath, for example "a/b/c.mp3" with
                // "/d/" gives "/d/c.mp3". A src with no slash is used whole, because lastIndexOf
                // gives -1.
                String path = src.startsWith("http") ? src
                        : EkwJsBridge.getCommData().downloadPath + src.substring(src.lastIndexOf('/') + 1);
                playAudio(path, json);
            } catch (Exception e) {
                // Any failure, such as bad JSON or null shared data, is printed here, and the
                // event still counts as handled.
                e.printStackTrace();
            }
            return true;
        }
        // Unknown types return false, and the bridge passes that value back to the calling page.
        return false;
    }

    /**
     * 播放 playAudio 事件的音频，path 为本地文件路径或网络地址
     */
    protected void playAudio(String path, String json) {
    }

    protected void onNetProxyFailed(String url, String reqData, int errCode, String errMsg, long duration) {
    }

    protected void onNetProxySuccess(String url, String reqData, String result, long duration) {
    }

    @Override
    protected void onDestroy() {
        // After this the WebView must not be used.
        mWebView.destroy();
        super.onDestroy();
    }
}
