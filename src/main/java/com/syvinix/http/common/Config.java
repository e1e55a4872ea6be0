package com.syvinix.http.common;

import com.syvinix.http.common.imp.DefaultHttpsChecker;
import com.syvinix.http.common.interfaces.HttpsChecker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;

import okhttp3.EventListener;
import okhttp3.Interceptor;

/**
 * Immutable settings read by an Http client, made only through Builder. Maps, lists and the stream
 * are shared by reference with the Builder, not copied.
 */
public class Config {

    /**
     * 缓存有效期永久：默认值为-1
     */
    public static final long CACHE_NEVER_EXPIRE = -1;
    /**
     * 默认超时时间：30s
     */
    public static final int DEFAULT_TIMEOUT = 30;
    /**
     * 请求失败重连次数：默认为2次
     */
    public static final int MAX_RETRY = 2;
    /**
     * 默认时间单位：秒
     */
    public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Sets the interval between HTTP/2 and web socket pings initiated by this client. Use this to
     * automatically send pings in intervals to prevent the connection from silently timing out.
     * Connections use the {@code interval}, in {@link #pingIntervalUnit}. A value of 0 means no pings
     * will be sent.
     */
    private long pingInterval = 0L;
    /**
     * Only meaningful together with pingInterval; the constructor always overwrites it with the
     * Builder's unit.
     */
    private TimeUnit pingIntervalUnit = DEFAULT_TIME_UNIT;
    /**
     * Sets the default timeout for complete calls. A value of 0 means no timeout,
     * otherwise values must be between 1 and {@link Integer#MAX_VALUE} when converted to
     * milliseconds.
     * <p>
     * The call timeout spans the entire call: resolving DNS, connecting, writing the request
     * body, server processing, and reading the response body. If the call requires redirects or
     * retries all must complete within one timeout period.
     * <p>
     * The default value is 0 which imposes no timeout.
     */
    private long callTimeout = 0L;
    private TimeUnit callTimeoutUnit = DEFAULT_TIME_UNIT;
    private String logTag = "OkHttp";
    /**
     * These have no defaults here; the constructor fills them from the Builder, whose default is
     * DEFAULT_TIMEOUT in DEFAULT_TIME_UNIT, i.e. 30 seconds.
     */
    private long connectTimeout, readTimeout, writeTimeout;
    private TimeUnit connectTimeoutUnit, readTimeoutUnit, writeTimeoutUnit;
    private boolean enableHttps, enableDns;
    /**
     * Stored as given; nothing in this class reads, resets or closes it.
     */
    private InputStream cerInputStream;
    /**
     * Either may be null. getParams hides a null params map, but getHeaders returns null as is.
     */
    private Map<String, String> headers, params;
    /**
     * Builder default is 0, not MAX_RETRY; MAX_RETRY is never applied here.
     */
    private int retryCount;
    private boolean enableSkipHttps, logEnable;
    private Level logLevel;
    private CacheMode cacheMode;
    /**
     * Defaults to CACHE_NEVER_EXPIRE (-1), so cached entries have no expiry unless a time is set.
     */
    private long cacheTime;
    private String folder;
    private HostnameVerifier hostnameVerifier;
    /**
     * Never null after construction, because the constructor falls back to the default checker.
     */
    private HttpsChecker httpsChecker;
    /**
     * Returns a modifiable list of interceptors that observe the full span of each call: from
     * before the connection is established (if any) until after the response source is selected
     * (either the origin server, cache, or both).
     */
    private List<Interceptor> interceptorList;
    /**
     * Returns a modifiable list of interceptors that observe a single network request and response.
     * These interceptors must call {@link Interceptor.Chain#proceed} exactly once: it is an error for
     * a network interceptor to short-circuit or repeat a network request.
     */
    private List<Interceptor> networkInterceptorList;
    /**
     * May be null when no factory was given on the Builder.
     */
    private EventListener.Factory eventListenerFactory;
    private boolean enableGZip;

    /**
     * The only way in is Builder.build(), so every field starts from a Builder default.
     */
    private Config(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.connectTimeoutUnit = builder.connectTimeoutUnit;
        this.readTimeout = builder.readTimeout;
        this.readTimeoutUnit = builder.readTimeoutUnit;
        this.writeTimeout = builder.writeTimeout;
        this.writeTimeoutUnit = builder.writeTimeoutUnit;
        this.pingInterval = builder.pingInterval;
        this.pingIntervalUnit = builder.pingIntervalUnit;
        this.callTimeout = builder.callTimeout;
        this.callTimeoutUnit = builder.callTimeoutUnit;
        this.enableHttps = builder.enableHttps;
        this.cerInputStream = builder.cerInputStream;
        this.enableDns = builder.enableDns;
        this.headers = builder.headers;
        this.params = builder.params;
        this.retryCount = builder.retryCount;
        this.enableSkipHttps = builder.enableSkipHttps;
        this.logEnable = builder.logEnable;
        this.logTag = builder.logTag;
        this.logLevel = builder.logLevel;
        this.cacheMode = builder.cacheMode;
        this.cacheTime = builder.cacheTime;
        this.folder = builder.folder;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.httpsChecker = builder.httpsChecker;
        // Falls back to the shared DefaultHttpsChecker instance, so callers of getHttpsChecker
        // need no null check.
        if (this.httpsChecker == null) {
            this.httpsChecker = DefaultHttpsChecker.getInstance();
        }
        // These stay null if the add method was never called; a list exists (possibly empty) once
        // an add method ran, even with a null argument.
        this.interceptorList = builder.interceptorList;
        this.networkInterceptorList = builder.networkInterceptorList;
        this.eventListenerFactory = builder.eventListenerFactory;
        this.enableGZip = builder.enableGZip;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public long getCallTimeout() {
        return callTimeout;
    }

    public TimeUnit getCallTimeoutUnit() {
        return callTimeoutUnit;
    }

    public InputStream getCerInputStream() {
        return cerInputStream;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public TimeUnit getConnectTimeoutUnit() {
        return connectTimeoutUnit;
    }

    public EventListener.Factory getEventListenerFactory() {
        return eventListenerFactory;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * May be null, unlike getParams.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public HttpsChecker getHttpsChecker() {
        return httpsChecker;
    }

    /**
     * Null when addInterceptor was never called. Otherwise this is the Builder's own list, in the
     * order added.
     */
    public List<Interceptor> getInterceptorList() {
        return interceptorList;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public String getLogTag() {
        return logTag;
    }

    public List<Interceptor> getNetworkInterceptorList() {
        return networkInterceptorList;
    }

    public Map<String, String> getParams() {
        // A null map yields a fresh empty HashMap on each call. Entries put into it are lost and
        // are not stored in this Config.
        return params == null ? new HashMap<>() : params;
    }

    public long getPingInterval() {
        return pingInterval;
    }

    public TimeUnit getPingIntervalUnit() {
        return pingIntervalUnit;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public TimeUnit getReadTimeoutUnit() {
        return readTimeoutUnit;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public TimeUnit getWriteTimeoutUnit() {
        return writeTimeoutUnit;
    }

    public boolean isEnableDns() {
        return enableDns;
    }

    public boolean isEnableGZip() {
        return enableGZip;
    }

    public boolean isEnableHttps() {
        return enableHttps;
    }

    public boolean isEnableSkipHttps() {
        return enableSkipHttps;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    /**
     * Defaults: 30 s connect/read/write, no call timeout, no pings, WARNING log level, NO_CACHE,
     * never-expiring cache time, 0 retries, all flags false.
     */
    public static class Builder {
        private long connectTimeout = DEFAULT_TIMEOUT;
        private TimeUnit connectTimeoutUnit = DEFAULT_TIME_UNIT;
        private long readTimeout = DEFAULT_TIMEOUT;
        private TimeUnit readTimeoutUnit = DEFAULT_TIME_UNIT;
        private long writeTimeout = DEFAULT_TIMEOUT;
        private TimeUnit writeTimeoutUnit = DEFAULT_TIME_UNIT;
        /**
         * 0 means no pings are sent.
         */
        private long pingInterval = 0L;
        private TimeUnit pingIntervalUnit = DEFAULT_TIME_UNIT;
        /**
         * Sets the default timeout for complete calls. A value of 0 means no timeout,
         * otherwise values must be between 1 and {@link Integer#MAX_VALUE} when converted to
         * milliseconds.
         * <p>
         * The call timeout spans the entire call: resolving DNS, connecting, writing the request
         * body, server processing, and reading the response body. If the call requires redirects or
         * retries all must complete within one timeout period.
         * <p>
         * The default value is 0 which imposes no timeout.
         */
        private long callTimeout = 0L;
        private TimeUnit callTimeoutUnit = DEFAULT_TIME_UNIT;

        private String logTag = "OkHttp";
        /**
         * All flags start false, so HTTPS, DNS, skip-HTTPS, logging and GZip must be switched on
         * explicitly.
         */
        private boolean enableHttps, enableDns, enableSkipHttps, logEnable, enableGZip;
        private InputStream cerInputStream;
        private Map<String, String> headers, params;
        private int retryCount;
        /**
         * Used only when logging is enabled.
         */
        private Level logLevel = Level.WARNING;
        private CacheMode cacheMode = CacheMode.NO_CACHE;
        private long cacheTime = Config.CACHE_NEVER_EXPIRE;
        private String folder;
        private HostnameVerifier hostnameVerifier;
        private HttpsChecker httpsChecker;
        /**
         * Returns a modifiable list of interceptors that observe the full span of each call: from
         * before the connection is established (if any) until after the response source is selected
         * (either the origin server, cache, or both).
         */
        private List<Interceptor> interceptorList;
        /**
         * Returns a modifiable list of interceptors that observe a single network request and response.
         * These interceptors must call {@link Interceptor.Chain#proceed} exactly once: it is an error for
         * a network interceptor to short-circuit or repeat a network request.
         */
        private List<Interceptor> networkInterceptorList;
        private EventListener.Factory eventListenerFactory;

        /**
         * Creates the list on first use even for a null argument, so Config then sees an empty
         * list rather than null. Null interceptors are dropped, and the order of adding is the
         * order kept.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptorList == null) {
                interceptorList = new ArrayList<>();
            }
            if (interceptor != null) {
                interceptorList.add(interceptor);
            }
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor interceptor) {
            if (networkInterceptorList == null) {
                networkInterceptorList = new ArrayList<>();
            }
            if (interceptor != null) {
                networkInterceptorList.add(interceptor);
            }
            return this;
        }

        /**
         * Each call makes a new Config that shares this Builder's maps and lists. Later adds
         * through this Builder also show up in Configs already built, once the list exists.
         */
        public Config build() {
            return new Config(this);
        }

        /**
         * Bounds the whole call, including redirects and retries. 0 disables it. Neither value nor
         * unit is checked here.
         */
        public Builder callTimeout(long timeout, TimeUnit unit) {
            this.callTimeout = timeout;
            this.callTimeoutUnit = unit;
            return this;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            this.connectTimeout = timeout;
            this.connectTimeoutUnit = unit;
            return this;
        }

        public Builder eventListenerFactory(EventListener.Factory factory) {
            this.eventListenerFactory = factory;
            return this;
        }

        public Builder pingInterval(long interval, TimeUnit unit) {
            this.pingInterval = interval;
            this.pingIntervalUnit = unit;
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            this.readTimeout = timeout;
            this.readTimeoutUnit = unit;
            return this;
        }

        public Builder setCacheMode(CacheMode cacheMode) {
            this.cacheMode = cacheMode;
            return this;
        }

        public Builder setCacheTime(long cacheTime) {
            this.cacheTime = cacheTime;
            return this;
        }

        public Builder setCerInputStream(InputStream cerInputStream) {
            this.cerInputStream = cerInputStream;
            return this;
        }

        public Builder setEnableDns(boolean enableDns) {
            this.enableDns = enableDns;
            return this;
        }

        public Builder setEnableGZip(boolean enableGZip) {
            this.enableGZip = enableGZip;
            return this;
        }

        public Builder setEnableHttps(boolean enableHttps) {
            this.enableHttps = enableHttps;
            return this;
        }

        public Builder setEnableSkipHttps(boolean enableSkipHttps) {
            this.enableSkipHttps = enableSkipHttps;
            return this;
        }

        public Builder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        /**
         * The map is kept by reference, so later changes by the caller are seen by the built
         * Config.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        /**
         * Passing null restores the default checker at build time.
         */
        public Builder setHttpsChecker(HttpsChecker httpsChecker) {
            this.httpsChecker = httpsChecker;
            return this;
        }

        public Builder setLogEnable(boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        public Builder setLogLevel(Level logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLogTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * Sets connect, read and write to the same value; call timeout and ping interval are left
         * unchanged.
         */
        public Builder timeout(long timeout, TimeUnit unit) {
            this.connectTimeout(timeout, unit);
            this.readTimeout(timeout, unit);
            this.writeTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            this.writeTimeout = timeout;
            this.writeTimeoutUnit = unit;
            return this;
        }
    }
}
