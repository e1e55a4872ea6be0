/*
 * Checks whether the downloadable front-end HTML package needs updating, and when it does,
 * downloads the zip and unpacks it into the HTML folder. The outcome is posted to the
 * htmlResourceSuccess LiveData. init must supply a context before use. The saved version and a
 * usable flag live in the resource SharedPreferences. The version check goes through RxHttp, file
 * downloads go through DownloadService, and downloads and zip work run on the thread pool owned by
 * InitHolder.
 */
package com.web.old.fly.manager;

import android.content.Context;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;

import com.syvinix.http.common.imp.BaseProgressCallBack;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.rx.RxHttp;
import com.syvinix.http.okgoclient.rx.convert.JsonConvert;
import com.syvinix.http.okgoclient.service.DownloadService;
import com.syvinix.http.okgoclient.utils.RxUtils;
import com.web.old.fly.InitHolder;
import com.web.old.fly.bean.ErrorEntityNew;
import com.web.old.fly.bean.HttpResultNew;
import com.web.old.fly.bean.ResourceBean;
import com.web.old.fly.httpPlus.observer.RxObserver;
import com.syvinix.utils.CEmptyUtils;
import com.web.old.fly.utils.CFileUtils;
import com.syvinix.utils.CLogger;
import com.syvinix.utils.CToastUtils;
import com.web.old.fly.utils.GlobalPath;
import com.web.old.fly.utils.SpUtils;
import com.web.old.fly.utils.ZipUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import com.lzy.okrx2.adapter.ObservableBody;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

public class ResourceManager {
	private static final String RES_TAG = "ResourceManager";
	private static ResourceManager sOurInstance;
	/**
	 * Codes passed to BaseProgressCallBack.onError. This class only ever sends the common one.
	 */
	public static final int RESOURCE_ERROR_COMMON_CODE = 1001;
	public static final int RESOURCE_ERROR_NETWORK_CODE = 1002;
	private Context mContext;

	private DownloadService downloadService;

	/**
	 * 标识前端资源下载成功
	 */
	public final MutableLiveData<Boolean> htmlResourceSuccess = new MutableLiveData<>();

	private ResourceManager() {
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls share one instance.
	 */
	public static synchronized ResourceManager getInstance() {
		if (sOurInstance == null) {
			sOurInstance = new ResourceManager();
		}
		return sOurInstance;
	}

	/**
	 * 校验前端资源包版本, 需要更新时下载并解压
	 */
	public void checkResourceUpdate(@Nullable ZipUtils.UnzipListener unzipListener
			, String token, String appVersion, String appUnique, String product, String versionCode) {
		// The saved version defaults to 0.0.1, so a fresh install is checked against the lowest
		// version.
		String localVersion = SpUtils.getResourceSp(mContext).getString("htmlVersion", "0.0.1");
		String url = "https://api.app-host.example/stu/word/checkupdate";
		// The query sends the local version plus identity values, and the headers repeat them. The
		// body is parsed into HttpResultNew of ResourceBean. The observer has no progress bar.
		RxHttp.getInstance().<HttpResultNew<ResourceBean>>get(url)
				.params("version", localVersion)
				.params("type", "publish")
				.params("token", token)
				.params("app_version", appVersion)
				.params("version_code", versionCode)
				.headers("app-version", appVersion)
				.headers("author-token", token)
				.headers("app-unique", appUnique)
				.headers("product", product)
				.converter(new JsonConvert<HttpResultNew<ResourceBean>>() {
				})
				.adapt(new ObservableBody<>())
				.compose(RxUtils.apply())
				.subscribe(new RxObserver<HttpResultNew<ResourceBean>>() {

					@Override
					public void onCodeError(Throwable e) {
						super.onCodeError(e);
						CToastUtils.showCustomerToast(e.getMessage());
					}

					@Override
					public void onComplete() {
						super.onComplete();
					}

					// super.onError first sends the failure to onNetError, onFailed or
					// onCodeError, and each of these shows a toast here. False is then posted,
					// which works from any thread.
					@Override
					public void onError(@NonNull Throwable e) {
						super.onError(e);
						htmlResourceSuccess.postValue(false);
						CLogger.e(RES_TAG, "前端资源包校验错误, 错误信息=====>" + e.getMessage());
					}

					@Override
					public void onFailed(ErrorEntityNew errorEntity) {
						super.onFailed(errorEntity);
						CToastUtils.showCustomerToast(errorEntity.getErrorMsg());
					}

					@Override
					public void onNetError(ResultException e) {
						super.onNetError(e);
						CToastUtils.showCustomerToast(e.getToastMessage());
					}

					// Skips super.onNext. Since this observer has no progress bar, nothing is
					// lost. A non-zero code or missing data posts false.
					@Override
					public void onNext(@NonNull HttpResultNew<ResourceBean> resourceBeanHttpResult) {
						ResourceBean resourceBean = resourceBeanHttpResult.getData();
						if (resourceBeanHttpResult.getCode()==0 && resourceBean != null) {
							// An is_update value of 1 means a newer package. The download is
							// queued on the pool, and on success the new version is saved before
							// the unzip starts. So the saved version moves forward even if the
							// unzip later fails.
							if (resourceBean.is_update() == 1) {
								String fileName = CFileUtils.getFileNameFromUrl(resourceBean.getUrl());
								String version = resourceBeanHttpResult.getData().getVersion();
								getExecutors().submit(() -> {
									downloadResource(resourceBean.getUrl(), GlobalPath.HTML_DOWNLOAD
											, new BaseProgressCallBack() {
												@Override
												public void onError(int errorCode, Throwable e) {
													htmlResourceSuccess.postValue(false);
													CLogger.e(RES_TAG, "前端资源包下载错误,错误信息=====>" + e.getMessage() + "   ,错误码=====>" + errorCode);
												}

												@Override
												public void onProgress(float progress, long current, long total) {
													CLogger.e(RES_TAG, "前端资源包下载进度=====>" + progress);
												}

												@Override
												public void onStart() {
													CLogger.e(RES_TAG, "前端资源包开始下载,文件名=====>" + fileName);
												}

												@Override
												public void onSuccess(@NotNull String path) {
													SpUtils.getResourceSp(mContext).edit().putString("htmlVersion", version).apply();
													CLogger.e(RES_TAG, "前端资源包下载成功,版本=====>" + version + " \n 存放路径=====>" + path);
													// Unzips from the download folder into HTML_PATH
													// with an empty password and passes along
													// unzipListener, which may be null.
													ZipUtils.unzipFile(GlobalPath.HTML_DOWNLOAD, fileName, GlobalPath.HTML_PATH, "", unzipListener, getExecutors());
												}
											});
								});

							} else {
								// No update needed: the package counts as usable only if
								// index.html exists and htmlCanUse is true. Otherwise the version
								// resets to 0.0.1 and the flag is cleared, so the next check
								// starts again from the lowest version.
								boolean canUse = SpUtils.getResourceSp(mContext).getBoolean("htmlCanUse", false);
								if (CFileUtils.isFileExists(GlobalPath.HTML_PATH + "index.html") && canUse) {
									htmlResourceSuccess.postValue(true);
									CLogger.e(RES_TAG, "前端资源包最新,无需更新, 当前版本=====>" + SpUtils.getResourceSp(mContext).getString("htmlVersion", ""));
								} else {
									htmlResourceSuccess.postValue(false);
									SpUtils.getResourceSp(mContext).edit().putString("htmlVersion", "0.0.1").putBoolean("htmlCanUse", false).apply();
									CLogger.e(RES_TAG, "前端资源不存在解压的文件或不能使用");
								}
							}
						} else {
							htmlResourceSuccess.postValue(false);
						}
					}
				});

	}

	/**
	 * 下载资源到指定文件夹
	 */
	public void downloadResource(String url, String path, BaseProgressCallBack listener) {
		// Derives the file name from the URL, makes sure the folder exists, removes any earlier
		// file of that name and queues DownloadService.start on the pool, so this method returns
		// before the download begins. A missing name or any exception during preparation goes to
		// the listener as RESOURCE_ERROR_COMMON_CODE. Called from checkResourceUpdate, this
		// already runs on a pool thread, so the download takes a second pool task.
		String fileName = CFileUtils.getFileNameFromUrl(url);
		try {
			//创建文件夹
			File mFile = new File(path);
			// mkdir creates only the last folder level, so the parent of path must already exist.
			if (!mFile.exists()) {
				boolean results = mFile.mkdir();
				CLogger.e(RES_TAG, "资源文件夹创建结果：" + (results ? "创建成功" : "已存在"));
			}
			if (CEmptyUtils.isNotEmpty(fileName)) {
				//如果存在, 先删除
				File file = new File(path, fileName);
				// Removing an existing copy means no earlier file with this name remains when the
				// download starts.
				if (file.exists()) {
					boolean delete = file.delete();
					CLogger.e(RES_TAG, "下载文件已存在,文件删除结果：" + delete);
				}
				getExecutors().submit(() -> downloadService.start(url, path, fileName, listener));

			} else {
				CLogger.e(RES_TAG, "资源下载出错,错误信息=====>文件名为空");
				listener.onError(RESOURCE_ERROR_COMMON_CODE, new Throwable("资源获取出错"));
			}
		} catch (Exception e) {
			CLogger.e(RES_TAG, "资源下载出错,错误信息=====>" + e.getMessage());
			listener.onError(RESOURCE_ERROR_COMMON_CODE, new Throwable("资源获取出错"));
		}
	}

	public Context getContext() {
		return mContext;
	}

	public ExecutorService getExecutors() {
		return InitHolder.getInstance().getExecutors();
	}


	/**
	 * 获取文件的 Uri
	 *
	 * @param folder 文件夹路径
	 * @param name   文件名
	 * @return 文件的 Uri 的 String
	 */
	public String getFileUriString(String folder, String name) {
		// Builds a content URI with the authority of the package name plus .provider, or returns
		// an empty string when the folder or file is missing. getUriForFile throws unless a
		// matching FileProvider covering this folder is declared.
		File dirFile = new File(folder);
		if (dirFile.exists()) {
			File file = new File(folder, name);
			if (file.exists()) {
				return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file).toString();
			}
		}
		return "";
	}

	/**
	 * Stores the context used for SharedPreferences and FileProvider and fetches DownloadService,
	 * which downloadResource needs.
	 */
	public void init(Context appContext) {
		mContext = appContext;
		this.downloadService = DownloadService.getInstance();
	}

	/**
	 * Clears the singleton, so the next getInstance builds a new instance with no context that
	 * needs init again. Holders of the old instance keep using it.
	 */
	public void onDestroy() {
		sOurInstance = null;
	}

	/**
	 * Both zip helpers hand the work to ZipUtils on the shared pool.
	 */
	public void unzipFile(String folderPath, String fileName, String targetPath, String password, @Nullable ZipUtils.UnzipListener listener) {
		ZipUtils.unzipFile(folderPath, fileName, targetPath, password, listener, getExecutors());
	}

	public void zipFile(String fromPath, String toPath) {
		ZipUtils.zipFile(fromPath, toPath, getExecutors());
	}


}
