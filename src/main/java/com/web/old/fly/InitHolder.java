/*
 * Holds the app-wide setup that the rest of the library shares: the caller's context, user
 * identity and version strings, the common HTTP query parameters and headers, and a fixed pool of
 * ten worker threads. A single call to init stores the identity fields, starts the X5 web engine,
 * builds the HTTP client, adds the device and identity parameters, and then initialises the
 * utilities and ResourceManager with the same context. Other classes read these values through
 * getInstance and the getters. ResourceManager runs its downloads and zip work on the pool
 * returned by getExecutors.
 */
package com.web.old.fly;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.syvinix.http.common.Config;
import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.DefaultHttpsChecker;
import com.syvinix.http.okgoclient.OkGoWrapper;
import com.syvinix.http.okgoclient.verifier.DefaultHostnameVerifier;
import com.tencent.smtt.export.external.TbsCoreSettings;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.web.old.fly.manager.ResourceManager;
import com.syvinix.utils.CEmptyUtils;
import com.syvinix.utils.CUtils;
import com.web.old.fly.utils.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class InitHolder {
	private final static String TAG = "InitHolder";
	private Context context;
	private String token;
	private String uid;

	private String appUnique;
	private String appVersion;
	private String serverVersion;
	private String appProduct;

	/**
	 * Both maps are created once and are only added to, never replaced. The same instances go to
	 * the HTTP client config in initOkHttp and then get more entries in initPrivacyHttpParams. The
	 * getters return these live instances.
	 */
	private final Map<String, String> httpParams = new HashMap<>();
	private final Map<String, String> httpHeaders = new HashMap<>();

	/**
	 * ResourceManager.getExecutors returns this same pool, so its downloads and zip tasks share
	 * these ten threads with any other users. The pool exists as soon as the instance does, before
	 * init runs.
	 */
	private ExecutorService executors = Executors.newFixedThreadPool(10);

	/**
	 * Holder idiom: the JVM builds the instance once, when this class is first initialised on the
	 * first getInstance call, with no explicit locking.
	 */
	public static class SingletonHolder {
		@SuppressLint("StaticFieldLeak")
		private static final InitHolder sOurInstance = new InitHolder();

		private SingletonHolder() {
		}
	}

	private InitHolder() {
	}

	public static InitHolder getInstance() {
		return SingletonHolder.sOurInstance;
	}

	/**
	 * Sets up the X5 (TBS) browser core, and its init and download callbacks only log. Core
	 * downloads are allowed on mobile data. The speedy class loader and dex loader service flags
	 * are passed to initTbsSettings after initX5Environment has been called.
	 */
	private void initX5(Context context) {
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean arg0) {
				Log.w(TAG, "onViewInitFinished===>" + arg0);
			}

			@Override
			public void onCoreInitFinished() {
				Log.w(TAG, "===>onCoreInitFinished");
			}
		};
		QbSdk.setTbsListener(new TbsListener() {
			@Override
			public void onDownloadFinish(int i) {
				Log.w(TAG, "onDownloadFinish===>" + i);
			}

			@Override
			public void onInstallFinish(int i) {
				Log.w(TAG, "onInstallFinish===>" + i);
			}

			@Override
			public void onDownloadProgress(int i) {
				Log.w(TAG, "onDownloadProgress===>" + i);
			}
		});
		QbSdk.setDownloadWithoutWifi(true);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(TbsCoreSettings.TBS_SETTINGS_USE_SPEEDY_CLASSLOADER, true);
		map.put(TbsCoreSettings.TBS_SETTINGS_USE_DEXLOADER_SERVICE, true);
		QbSdk.initX5Environment(context, cb);
		QbSdk.initTbsSettings(map);
	}

	public String getAppProduct() {
		return appProduct;
	}

	public String getAppUnique() {
		return appUnique;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public Context getContext() {
		return context;
	}

	public ExecutorService getExecutors() {
		return executors;
	}

	public Map<String, String> getHttpHeaders() {
		return httpHeaders;
	}

	public Map<String, String> getHttpParams() {
		return httpParams;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Must run before anything uses the HTTP client or ResourceManager. The context must be an
	 * Application, because initOkHttp casts it, and its external files directory must not be null.
	 * Fields are assigned first because initOkHttp reads appProduct and context, and
	 * initPrivacyHttpParams reads token, uid and the versions. Calling init again overwrites
	 * matching map entries and installs a new client.
	 */
	public void init(@NotNull Context context, @Nullable String uid, @Nullable String token,@Nullable String appUnique, @Nullable String serverVersion, @Nullable String appProduct, @Nullable String appVersion) {
		Log.e("000000------", "InitHolder:" + context + "---" + uid);
		this.context = context;
		this.token = token;
		this.uid = uid;
		this.appUnique = appUnique;
		this.serverVersion = serverVersion;
		this.appProduct = appProduct;
		this.appVersion = appVersion;
		initX5(context);
		initOkHttp();
		initPrivacyHttpParams();
		CUtils.init(context);
		ResourceManager.getInstance().init(context);

	}

	/**
	 * Puts the fixed client values and the OS version into httpParams. It then builds a config
	 * with a 30-second timeout, two retries, HTTPS options off and a download folder named
	 * download under the external files directory, and installs an OkGo-based client in HttpProxy.
	 * A null appProduct is stored as a null map value.
	 */
	public void initOkHttp() {
		httpParams.put("client", "android");
		httpParams.put("client_key", "app_student");
		httpParams.put("utype", "2");
		httpParams.put("product", appProduct);
		httpParams.put("os_type", "android");
		httpParams.put("os", "android");
		httpParams.put("device_os", "1");
		httpParams.put("os_version", DeviceInfoUtils.getOSVersion());
		httpParams.put("device_osv", DeviceInfoUtils.getOSVersion());
		Config config = new Config.Builder()
				.timeout(30L, Config.DEFAULT_TIME_UNIT)
				.setParams(httpParams)
				.setEnableHttps(false)
				.setEnableSkipHttps(false)
				.setCerInputStream(null)
				.setRetryCount(2)
				.setFolder(context.getExternalFilesDir("download").getAbsolutePath())
				.setHostnameVerifier(DefaultHostnameVerifier.INSTANCE)
				.setHeaders(httpHeaders)
				.setHttpsChecker(DefaultHttpsChecker.getInstance())
				.build();

		HttpProxy.getInstance().initClient(new OkGoWrapper((Application) context, config));

	}

	/**
	 * Adds per-device and per-user values on top of the fixed parameters: the IP, a brand-model
	 * string, the Android ID as device token, and a JSON ext string that repeats OS type, OS
	 * version and device token.
	 */
	public void initPrivacyHttpParams() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		httpParams.put("ip", DeviceInfoUtils.getIpAddr());
		httpParams.put("device_type", DeviceInfoUtils.getDeviceBrand() + "-" + DeviceInfoUtils.getDeviceModel());
		httpParams.put("device_token", androidId);
		JSONObject ext = new JSONObject();
		try {
			ext.put("device_os", 1);
			ext.put("device_osv", DeviceInfoUtils.getOSVersion());
			ext.put("device_token", androidId);
			httpParams.put("ext", ext.toString());
		} catch (Exception e) {
			// If building the JSON fails part-way, the fields already added are still stored as
			// ext, so that key is always present.
			e.printStackTrace();
			httpParams.put("ext", ext.toString());
		}
		// Token and uid go into the parameters only when non-empty. The headers below always
		// receive token, versions, app unique and product exactly as passed to init, null
		// included.
		if (CEmptyUtils.isNotEmpty(token)) {
			httpParams.put("token", token);
		}
		if (CEmptyUtils.isNotEmpty(uid)) {
			httpParams.put("uid", uid);
		}
		httpParams.put("app_version", appVersion);
		httpHeaders.put("Cookie", "token=" + token);
		httpHeaders.put("app-version", serverVersion);
		httpHeaders.put("author-token", token);
		httpHeaders.put("app-unique", appUnique);
		httpHeaders.put("product", appProduct);
	}
}
