/*
 * Collects the HTTP helpers used by the SDK. It holds one OkHttpClient with 15-second read, write
 * and connect timeouts, checks for the INTERNET permission and for an active network, and provides
 * a multipart upload and a JSON POST through that client. Both requests are enqueued, so their
 * results arrive on the supplied OkHttp Callback rather than as return values. Separate helpers
 * build an SSL socket factory backed by the platform's default trust managers.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpUtils {
    public static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    public static final MediaType TEXT_TYPE = MediaType.get("text/plain");

    public static final MediaType OCTET_STREAM_TYPE = MediaType.get("application/octet-stream");


    /**
     * uploadFile and postJson both use this one client, so they share these timeouts and OkHttp's
     * connection pool.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
            .writeTimeout(15, TimeUnit.SECONDS)//设置写的超时时间
            .connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
            .build();

    /**
     * 使用系统默认证书校验
     * @return 工厂
     */
    public static SSLSocketFactory createSslSocketFactory() {
        try {
            // Initialised with no key managers and the default trust managers. Any failure, such
            // as an unsupported protocol, is rethrown unchecked.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, createDefaultTrustManagers(), new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 系统默认信任管理器
     * @return 信任管理器
     */
    public static TrustManager[] createDefaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's default trusted
            // certificates.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 检查是否有网络权限
     * @param context 上下文
     */
    public static boolean hasInternetPermission(Context context) {
        try {
            // Reads the permissions declared in the app's manifest, not whether they are granted
            // at run time; a package that cannot be found yields false.
            PackageInfo pack = context.getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            String[] permissions = pack.requestedPermissions;

            // 未声明任何权限时为null
            if (permissions == null) {
                return false;
            }

            for (String permission : permissions) {
                if (Manifest.permission.INTERNET.equals(permission)) {
                    return true;
                }
            }

            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 检查是否有网络连接
     * @param context 上下文
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as unavailable; otherwise the network has to
        // be both available and connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        return info.isAvailable() && info.isConnected();
    }


    /**
     * 上行上传文件
     * @param url 请求URL
     * @param formFields 表单字段
     * @param file 文件
     * @param callback 上传结果回调
     */
    public static void uploadFile(
            String url, Map<String, String> formFields,
            File file, MediaType mediaType, Callback callback) {

        // Entries of formFields with a null value are skipped. The
        // file goes last under the part name "file". The upload is asynchronous, and callback runs
        // on an OkHttp thread.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (formFields != null) {
            for (String key : formFields.keySet()) {
                String value = formFields.get(key);
                if (value != null) {
                    builder.addFormDataPart(key, value);
                }
            }
        }

        // The file part uses the caller's media type and the file's own name as its filename.
        RequestBody requestBody = RequestBody.create(mediaType, file);
        builder.addFormDataPart(
                "file",
                file.getName(),
                requestBody);

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        CLIENT.newCall(request).enqueue(callback);
    }


    /**
     * 上行JSON数据
     * @param url 请求URL
     * @param json JSON数据
     * @param headers 请求头
     * @param callback 结果回调
     */
    public static void postJson(String url, String json,
                                HashMap<String, String> headers, Callback callback) {
        // The JSON text is encoded as UTF-8, following the charset in JSON_TYPE.
        RequestBody requestBody = RequestBody.create(JSON_TYPE, json);

        Request.Builder builder = new Request.Builder()
                                      .url(url)
                                      .post(requestBody);

        // A null headers map sends the request without extra headers; otherwise every entry
        // becomes a request header.
        Request request = (headers != null)
                              ? builder.headers(Headers.of(headers)).build() : builder.build();
        CLIENT.newCall(request).enqueue(callback);
    }
}
