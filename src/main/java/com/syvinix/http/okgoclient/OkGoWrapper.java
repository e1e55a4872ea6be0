/*
 * Builds one OkHttpClient when it is constructed and registers the Config with ConfigManager,
 * because prepare reads the global headers through it. Each get, post or upload builds an OkGo
 * request, adds params through params or multipart, then tags it and adds headers in prepare. call
 * and upload first deliver onStart, then execute runs the raw call, and respond turns the outcome
 * into callbacks that go through deliver. download takes its own, always asynchronous path and
 * writes the body straight to disk.
 */
package com.syvinix.http.okgoclient;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.syvinix.http.common.CacheMode;
import com.syvinix.http.common.Config;
import com.syvinix.http.common.interfaces.CallBack;
import com.syvinix.http.common.interfaces.Http;
import com.syvinix.http.common.interfaces.ProgressCallBack;
import com.syvinix.http.okgoclient.interceptor.ServerUrlInterceptor;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * The Http client on OkGo: builds OkGo's OkHttpClient from the Config (timeouts, retries,
 * interceptors, logging, HTTPS settings, hostname verifier) and runs each HttpProxy call on it.
 * The Config's global params and headers are read at each request, because they are filled after
 * this wrapper is made. Callbacks of asynchronous calls arrive on the main thread, those of
 * synchronous calls on the calling thread.
 */
public class OkGoWrapper implements Http {
    /**
     * Used as the media type of every file part sent by post and upload.
     */
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");
    private final Config config;
    /**
     * Every asynchronous callback is posted here, so callbacks run one at a time and in the order
     * they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OkGoWrapper(Application application, Config config) {
        this.config = config;
        // Timeouts, interceptors and TLS are fixed at this point; only the params and headers are
        // read again for each request.
        OkGo.getInstance().init(application).setOkHttpClient(buildClient(config));
        // Must be set before any request, because prepare reads the global headers through
        // ConfigManager.
        ConfigManager.getInstance().setConfig(config);
    }

    private static OkHttpClient buildClient(Config config) {
        // Application interceptors run in the order they are added, so ServerUrlInterceptor runs
        // before the retry, logging and Config interceptors.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), config.getConnectTimeoutUnit())
                .readTimeout(config.getReadTimeout(), config.getReadTimeoutUnit())
                .writeTimeout(config.getWriteTimeout(), config.getWriteTimeoutUnit())
                .callTimeout(config.getCallTimeout(), config.getCallTimeoutUnit())
                .pingInterval(config.getPingInterval(), config.getPingIntervalUnit())
                .addInterceptor(new ServerUrlInterceptor());
        // A count of zero or less adds no retry interceptor, so each call gets exactly one
        // attempt.
        int retryCount = config.getRetryCount();
        if (retryCount > 0) {
            builder.addInterceptor(chain -> retry(chain, retryCount));
        }
        if (config.isLogEnable()) {
            // Uses java.util.logging, with the name and level taken from the Config.
            Logger logger = Logger.getLogger(config.getLogTag());
            builder.addInterceptor(chain -> {
                logger.log(config.getLogLevel(), "--> " + chain.request().method() + " " + chain.request().url());
                Response response = chain.proceed(chain.request());
                // response.request() is the request that produced this response, which can differ
                // from the one sent if redirects were followed.
                logger.log(config.getLogLevel(), "<-- " + response.code() + " " + response.request().url());
                return response;
            });
        }
        // The Config's own interceptors come after the built-in ones; network interceptors run
        // once for each network request, redirects included.
        if (config.getInterceptorList() != null) {
            for (Interceptor interceptor : config.getInterceptorList()) builder.addInterceptor(interceptor);
        }
        if (config.getNetworkInterceptorList() != null) {
            for (Interceptor interceptor : config.getNetworkInterceptorList()) builder.addNetworkInterceptor(interceptor);
        }
        if (config.getEventListenerFactory() != null) {
            builder.eventListenerFactory(config.getEventListenerFactory());
        }
        if (config.getHostnameVerifier() != null) {
            builder.hostnameVerifier(config.getHostnameVerifier());
        }
        // Without either condition, the platform's default certificate checking stays in place.
        if (config.isEnableSkipHttps() || (config.isEnableHttps() && config.getCerInputStream() != null)) {
            try {
                X509TrustManager trustManager = trustManager(config);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (Exception e) {
                // Turns setup failures into an unchecked exception, so the constructor fails and
                // no client is installed.
                throw new IllegalStateException("https settings", e);
            }
        }
        return builder.build();
    }

    /**
     * enableSkipHttps trusts any server certificate; otherwise only the certificate given as
     * cerInputStream is trusted.
     */
    private static X509TrustManager trustManager(Config config) throws Exception {
        if (config.isEnableSkipHttps()) {
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty issuer list, because this manager accepts any chain.
                    return new X509Certificate[0];
                }
            };
        }
        // Uses a fresh, empty KeyStore whose only entry is the given certificate, so only chains
        // that lead to it are accepted.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        // Reads the certificate stream here, which consumes it.
        keyStore.setCertificateEntry("cer", CertificateFactory.getInstance("X.509").generateCertificate(config.getCerInputStream()));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Assumes the first manager from the default factory is the X509 one.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * A failed connection is tried again up to retryCount times, unless the call was cancelled.
     */
    private static Response retry(Interceptor.Chain chain, int retryCount) throws IOException {
        // i counts failed attempts; with retryCount 2, failures at i=0 and i=1 are retried and the
        // third is thrown. Only IOExceptions are retried; an HTTP error status returns normally
        // and is never retried.
        for (int i = 0; ; i++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                if (i >= retryCount || chain.call().isCanceled()) {
                    throw e;
                }
            }
        }
    }

    /**
     * The tag is what cancelTag matches; per-call headers are added after the global ones.
     */
    private void prepare(Request<?, ?> request, Object tag, Map<String, String> headers) {
        request.tag(tag);
        // Passing false here changes nothing, because checkOkHttpClient only copies the global
        // headers.
        ConfigManager.getInstance().checkOkHttpClient(request, false);
        if (headers != null) {
            request.headers(headers);
        }
    }

    /**
     * Starts from a copy of the global params, so call params with the same key win; insertion
     * order is kept. getParams must not be null.
     */
    private Map<String, String> params(Map<String, String> params) {
        Map<String, String> all = new LinkedHashMap<>(config.getParams());
        if (params != null) {
            all.putAll(params);
        }
        return all;
    }

    /**
     * In sync mode the code runs at once on the calling thread; otherwise it is queued on the main
     * looper.
     */
    private void deliver(boolean isSync, Runnable runnable) {
        if (isSync) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * In sync mode the call blocks the calling thread, and failures are routed to onFailure so
     * both modes share one callback.
     */
    private static void execute(Call call, boolean isSync, okhttp3.Callback callback) {
        if (!isSync) {
            call.enqueue(callback);
            return;
        }
        try {
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    /**
     * Delivers the body text of a successful response, or the status (-1 without a response)
     * with its cause, then the finish.
     */
    private okhttp3.Callback respond(boolean isSync, Consumer<String> onSuccess, BiConsumer<Integer, Throwable> onError, Runnable onFinish) {
        return new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(isSync, () -> {
                    onError.accept(-1, e);
                    onFinish.run();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // The body is read and closed before posting, which keeps network reads off the
                // main thread.
                try (ResponseBody body = response.body()) {
                    text = body.string();
                } catch (IOException e) {
                    // A failed body read is reported like a connection failure, with code -1.
                    onFailure(call, e);
                    return;
                }
                deliver(isSync, () -> {
                    // A non-2xx status is passed on with its code and a made-up IOException; the
                    // body text read for it is dropped.
                    if (response.isSuccessful()) {
                        onSuccess.accept(text);
                    } else {
                        onError.accept(response.code(), new IOException("HTTP " + response.code() + " " + response.message()));
                    }
                    onFinish.run();
                });
            }
        };
    }

    private void call(Request<?, ?> request, boolean isSync, CallBack callBack) {
        // Posting onStart before the call starts ensures it reaches the handler before any result
        // posted later.
        deliver(isSync, callBack::onStart);
        execute(request.getRawCall(), isSync, respond(isSync, callBack::onSuccess, callBack::onError, callBack::onFinish));
    }

    @Override
    public void cancelAll() {
        // Cancelled calls fail in OkHttp, so their callers get onError with -1 and then onFinish.
        OkGo.getInstance().cancelAll();
    }

    @Override
    public void cancelTag(Object tag) {
        OkGo.getInstance().cancelTag(tag);
    }

    /**
     * Nothing is cached (CacheMode.NO_CACHE), so there is nothing to clear.
     */
    @Override
    public void clearCache() {
    }

    /**
     * Writes the body to folder/fileName (the Config's folder when folder is null). With isResume
     * an existing part is continued when the server answers the range request with 206. The global
     * headers are sent, the global params are not (they would change the file's URL).
     */
    @Override
    public void download(String url, Object tag, Map<String, String> headers, String folder, String fileName,
                         boolean isResume, ProgressCallBack progressCallBack) {
        GetRequest<File> request = OkGo.get(url);
        prepare(request, tag, headers);
        File dir = new File(folder != null ? folder : config.getFolder());
        File file = new File(dir, fileName);
        // Resuming starts from the existing file's length; with no file, or without isResume, it
        // downloads from byte 0.
        long start = isResume && file.exists() ? file.length() : 0;
        if (start > 0) {
            // An open-ended range; for example, 1000 bytes on disk asks for "bytes=1000-".
            request.headers("Range", "bytes=" + start + "-");
        }
        // Downloads always run asynchronously, so onStart is always posted.
        handler.post(progressCallBack::onStart);
        request.getRawCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(-1, e);
            }

            private void fail(int code, Throwable e) {
                handler.post(() -> {
                    progressCallBack.onError(code, e);
                    progressCallBack.onFinish();
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        fail(response.code(), new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    // A 200 reply to a range request carries the whole file, so the file is
                    // overwritten from 0 rather than appended to.
                    boolean append = response.code() == 206;
                    long current = append ? start : 0;
                    // Adds the bytes already on disk; for example, 1000 existing plus a 206 of
                    // 4000 gives a total of 5000. An unknown length gives -1, and progress stays
                    // 0.
                    long total = body.contentLength() < 0 ? -1 : current + body.contentLength();
                    // The result is ignored; if the folder cannot be made, opening the stream
                    // throws and ends in fail.
                    dir.mkdirs();
                    int percent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            current += read;
                            float progress = total > 0 ? (float) current / total : 0;
                            // Reports only when the whole percent changes; for example, with a
                            // total of 5000, progress posts at 0, 20, 40 and so on.
                            if ((int) (progress * 100) != percent) {
                                percent = (int) (progress * 100);
                                // The copy is needed because the lambda can only capture a value
                                // that does not change.
                                long done = current;
                                handler.post(() -> progressCallBack.onProgress(progress, done, total));
                            }
                        }
                    }
                    // Success is posted only after both streams are closed, so the file is
                    // complete.
                    handler.post(() -> {
                        progressCallBack.onSuccess(file.getAbsolutePath());
                        progressCallBack.onFinish();
                    });
                } catch (IOException e) {
                    // A write or read error fails with -1, and the partly written file is kept, so
                    // a later resume can continue it.
                    fail(-1, e);
                }
            }
        });
    }

    @Override
    public void get(String url, Object tag, Map<String, String> headers, boolean isSync, CallBack callBack) {
        get(url, tag, headers, null, isSync, callBack);
    }

    @Override
    public void get(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CallBack callBack) {
        GetRequest<String> request = OkGo.get(url);
        request.params(params(params));
        prepare(request, tag, headers);
        call(request, isSync, callBack);
    }

    @Override
    public void get(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CacheMode cacheMode, CallBack callBack) {
        get(url, tag, headers, params, isSync, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, boolean isSync, CallBack callBack) {
        // The shorter overloads fill in NO_CACHE and a form body; cacheMode is not read any
        // further.
        post(url, tag, headers, null, isSync, false, CacheMode.NO_CACHE, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CallBack callBack) {
        post(url, tag, headers, params, isSync, false, CacheMode.NO_CACHE, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CacheMode cacheMode, CallBack callBack) {
        post(url, tag, headers, params, isSync, false, cacheMode, callBack);
    }

    /**
     * The params go as a form, or with isJson as one JSON object.
     */
    @Override
    public void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, boolean isJson, CacheMode cacheMode, CallBack callBack) {
        PostRequest<String> request = OkGo.post(url);
        if (isJson) {
            // Global and call params are merged into one flat JSON object whose values are all
            // strings.
            request.upJson(new JSONObject(params(params)).toString());
        } else {
            request.params(params(params));
        }
        prepare(request, tag, headers);
        call(request, isSync, callBack);
    }

    /**
     * Sends the file at path as the multipart part "file" named fileName, with the global params.
     */
    @Override
    public void post(String url, Object tag, Map<String, String> headers, String fileName, String path, boolean isSync, CallBack callBack) {
        PostRequest<String> request = OkGo.post(url);
        // The file is read only when the body is written during sending.
        request.upRequestBody(multipart().addFormDataPart("file", fileName, RequestBody.create(STREAM, new File(path))).build());
        prepare(request, tag, headers);
        call(request, isSync, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, String fileName, String path, boolean isSync, CacheMode cacheMode, CallBack callBack) {
        post(url, tag, headers, fileName, path, isSync, callBack);
    }

    @Override
    public void release() {
        // Only cancels calls; OkGo's client stays installed.
        cancelAll();
    }

    /**
     * Sends each file (a File or a path) as a multipart part under its key, with the global params.
     * Progress is reported for the bytes sent.
     */
    @Override
    public void upload(String url, Object tag, Map<String, String> headers, Map<String, Object> files, boolean isAsync, ProgressCallBack progressCallBack) {
        MultipartBody.Builder multipart = multipart();
        for (Map.Entry<String, Object> entry : files.entrySet()) {
            // A value that is not a File is treated as a path through String.valueOf.
            File file = entry.getValue() instanceof File ? (File) entry.getValue() : new File(String.valueOf(entry.getValue()));
            multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(STREAM, file));
        }
        PostRequest<String> request = OkGo.post(url);
        // isAsync is inverted to match the isSync meaning used by deliver and execute.
        request.upRequestBody(new ProgressBody(multipart.build(), !isAsync, progressCallBack));
        prepare(request, tag, headers);
        deliver(!isAsync, progressCallBack::onStart);
        execute(request.getRawCall(), !isAsync, respond(!isAsync, progressCallBack::onSuccess, progressCallBack::onError, progressCallBack::onFinish));
    }

    private MultipartBody.Builder multipart() {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Null global params are skipped, because a multipart part needs a value.
        for (Map.Entry<String, String> param : config.getParams().entrySet()) {
            if (param.getValue() != null) multipart.addFormDataPart(param.getKey(), param.getValue());
        }
        return multipart;
    }

    /**
     * Counts the bytes of a body as they are written and reports each whole percent.
     */
    private class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final boolean isSync;
        private final ProgressCallBack progressCallBack;

        ProgressBody(RequestBody body, boolean isSync, ProgressCallBack progressCallBack) {
            this.body = body;
            this.isSync = isSync;
            this.progressCallBack = progressCallBack;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Takes the length from the wrapped body; if it is unknown (-1), progress stays 0.
            long total = contentLength();
            // The counting sink is buffered because the wrapped body writes to a BufferedSink.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long current;
                int percent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Bytes are counted only after the underlying write succeeds.
                    super.write(source, byteCount);
                    current += byteCount;
                    float progress = total > 0 ? (float) current / total : 0;
                    if ((int) (progress * 100) != percent) {
                        percent = (int) (progress * 100);
                        long done = current;
                        deliver(isSync, () -> progressCallBack.onProgress(progress, done, total));
                    }
                }
            });
            body.writeTo(counting);
            // Without this flush, the last buffered bytes would neither be sent nor counted before
            // writeTo returns.
            counting.flush();
        }
    }
}
