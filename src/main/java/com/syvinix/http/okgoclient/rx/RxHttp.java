/*
 * Builds OkGo requests for GET, POST, DELETE, HEAD and PUT through one path. Each request is
 * tagged with its url, gets the shared params from ConfigManager's config when there are any, and
 * is handed to ConfigManager.checkOkHttpClient with the current https flag. That flag is one-shot:
 * isHttps(true) must be chained before the verb method, as in
 * getInstance().isHttps(true).post(url), because checkOkHttpClient resets it to false after every
 * request. Constructing an instance also calls RxUtils.initErrorHandler.
 */
package com.syvinix.http.okgoclient.rx;

import androidx.annotation.NonNull;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.DeleteRequest;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.HeadRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;
import com.lzy.okgo.request.base.Request;
import com.syvinix.http.okgoclient.ConfigManager;
import com.syvinix.http.okgoclient.utils.RxUtils;

import java.util.Map;

public class RxHttp {
    private static final boolean HTTPS_DEFAULT=false;
    private static RxHttp instance = null;
    /**
     * Instance state read by the next request only; getInstance hands out one shared object, so a
     * value that is set but not yet consumed applies to whichever request is built next.
     */
    public  boolean isHttps =HTTPS_DEFAULT;
     public ConfigManager configManager;

    public static RxHttp getInstance() {
        if (instance == null) {
            instance = new RxHttp();
        }
        return instance;
    }

    public RxHttp() {
        configManager = ConfigManager.getInstance();
        RxUtils.initErrorHandler();
    }

    /**
     * A null or empty params map leaves the request unchanged, so configs without common params
     * add nothing.
     */
    private <T> void addParams(Request<T,? extends Request> request){
        Map<String,String> params= ConfigManager.getInstance().getConfig().getParams();
        if(params==null||params.isEmpty()){
            return;
        }
        request.params(params);
    }


    /**
     * 请求前检查客户端配置，检查后恢复https默认值
     */
    public void checkOkHttpClient(@NonNull Request request) {
        configManager.checkOkHttpClient(request,isHttps);
        // Resetting here makes isHttps(true) affect only the request just checked; without it
        // every later request on the shared instance would keep the https setting.
        isHttps=HTTPS_DEFAULT;
    }

    public RxHttp isHttps(boolean https) {
        isHttps = https;
        return this;
    }

    /**
     * get请求
     * <p>
     * tag 为请求绑定Tag,这里使用url作为tag
     */
    public <T> GetRequest<T> get(String url) {
        // Every verb method runs the same steps in this order (tag, add params, check client), so
        // params are already on the request when checkOkHttpClient sees it.
        GetRequest getRequest = OkGo.get(url).tag(url);
        addParams(getRequest);
        checkOkHttpClient(getRequest);
        return getRequest;
    }

    /**
     * post请求
     * <p>
     * tag 为请求绑定Tag,这里使用url作为tag
     */
    public <T> PostRequest<T> post(String url) {
        PostRequest postRequest = OkGo.post(url).tag(url);
        addParams(postRequest);
        checkOkHttpClient(postRequest);
        return postRequest;
    }

    /**
     * delete请求
     * <p>
     * tag 为请求绑定Tag,这里使用url作为tag
     */
    public <T> DeleteRequest<T> delete(String url) {
        DeleteRequest deleteRequest = OkGo.delete(url).tag(url);
        addParams(deleteRequest);
        checkOkHttpClient(deleteRequest);
        return deleteRequest;
    }

    public <T> HeadRequest<T> head(String url) {
        HeadRequest  headRequest = OkGo.head(url).tag(url);
        addParams(headRequest);
        checkOkHttpClient(headRequest);
        return headRequest;
    }

    public <T> PutRequest<T> put(String url) {
        PutRequest putRequest = OkGo.put(url).tag(url);
        addParams(putRequest);
        checkOkHttpClient(putRequest);
        return putRequest;
    }
}
