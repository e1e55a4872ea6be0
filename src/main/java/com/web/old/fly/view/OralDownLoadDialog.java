/*
 * Manages a single download or operation popup centred over an activity's decor view, together
 * with a network confirmation dialog shown when the device is not on Wi-Fi. The popup is built
 * lazily by showDownLoadStartWindow or showDownloadWindow and reused on later calls;
 * setPopProgress, showDownloadFailed, showDownloadFinish and showOperationWindow then update its
 * ring, message and result icon. Most updates are posted to the activity's UI thread, and showing
 * is delayed by mShowDelay milliseconds. releaseDownloadWindow dismisses both windows and drops
 * the references.
 */
package com.web.old.fly.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvinix.http.okgoclient.network.NetworkChecker;
import com.syvinix.http.okgoclient.network.NetworkReceiver;
import com.web.old.R;
import com.syvinix.utils.CDisplayUtils;
import com.syvinix.utils.CLogger;

public class OralDownLoadDialog {
    /**
     * Built on the first show call and set back to null only by releaseDownloadWindow; its null
     * check is what makes the show methods build the view just once.
     */
    public PopupWindow mPopWindow;
    private final Activity mCtx;
    private TextView mDialogMsgTv;
    /**
     * Anchor passed to showAtLocation: the activity's decor view.
     */
    private View mParentView;
    private CircleProgressBar mProgressBar;
    private ImageView mFailedOrSuccessIv;
    private static final int DIALOG_DOWNLOAD_WIDTH = 200;
    private static final int DIALOG_DOWNLOAD_HEIGHT = 150;
    public final String TAG = "OralDownLoadDialog";
    private final NetworkChecker networkChecker;
    /**
     * Created on the first non-Wi-Fi showNetDialog call and reused on later ones, with its
     * callback and texts replaced each time.
     */
    private CommonDialog netDialog;

    public static final int OPERATION_PROGRESS = 0;// 正在操作的状态
    public static final int OPERATION_SUCCESS = 1; // 操作成功的状态
    public static final int OPERATION_FAILURE = 2; // 操作错误的状态

    public OralDownLoadDialog(Activity context) {
        this.mCtx = context;
        // mParentView is always null at this point, so the decor view is always taken.
        if (null == mParentView) {
            mParentView = context.getWindow().getDecorView();
        }
        networkChecker = NetworkReceiver.getInstance().getNetworkChecker();
    }

    /**
     * 设置信息
     */
    private void setPopWindowText(String text) {
        if (mDialogMsgTv != null) {
            mDialogMsgTv.setText(text);
        }
    }


    private void showDownloadingProgressIcon() {
        setPopWindowText("下载中");
        if (mProgressBar != null && mFailedOrSuccessIv != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mFailedOrSuccessIv.setVisibility(View.GONE);
        }
    }

    private final int mShowDelay = 300;

    /**
     * 关闭下载弹窗
     */
    public void dismissDownloadWindow() {
        try {
            // The window state is checked on the calling thread but the dismiss is posted to the
            // UI thread, so the popup can still be visible briefly after this returns.
            if (mCtx != null && mPopWindow != null && mPopWindow.isShowing()) {
                mCtx.runOnUiThread(() -> {
                    try {
                        mPopWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否显示
     */
    public boolean downDialogIsShowing() {
        // True only when a popup exists and is showing: a null popup gives false, and an existing
        // hidden popup is reset to false.
        boolean isShowState = false;
        if (mPopWindow != null) {
            isShowState = true;
        }
        if (mPopWindow != null && !mPopWindow.isShowing()) {
            isShowState = false;
        }
        return isShowState;
    }


    /**
     * 释放对象
     */
    public void releaseDownloadWindow() {
        // Dismisses directly rather than posting. Afterwards mParentView is null, so a later show
        // call builds a new popup but skips showAtLocation.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        if (mProgressBar != null) {
            mProgressBar = null;
        }
        if (mParentView != null) {
            mParentView = null;
        }
        if (netDialog != null) {
            netDialog.dismiss();
            netDialog = null;
        }
    }

    /**
     * 重置popWindow的位置
     */
    public void resetDownloadWindowLocation() {
        if (mPopWindow != null && mParentView != null) {
            // Calls showAtLocation again on the existing popup, centring it over the decor view.
            mPopWindow.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
        }
    }

    public void setPopProgress(float progress) {
        mCtx.runOnUiThread(() -> {
            if (mProgressBar != null) {
                // The fraction is truncated, not rounded: 42.9 becomes 42.
                mProgressBar.setProgress((int) progress);
            }
        });
    }

    public void showDownLoadStartWindow() {
        try {
            // Only the first call, or the first after release, builds the popup; later calls go
            // straight to the delayed show.
            if (mCtx != null && mPopWindow == null) {
                View oralDownloadView = LayoutInflater.from(mCtx).inflate(R.layout.common_dialog_loadpage, null);
                int orientation = mCtx.getResources().getConfiguration().orientation;
                // 获取屏幕宽高
                int screenWidth = CDisplayUtils.getScreenWidth();
                int screenHeight = CDisplayUtils.getScreenHeight();

                // 横屏
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int width = CDisplayUtils.dp2px(DIALOG_DOWNLOAD_WIDTH);
                    int height = CDisplayUtils.dp2px(DIALOG_DOWNLOAD_HEIGHT);
                    mPopWindow = new PopupWindow(oralDownloadView, width, height);
                    // 竖屏
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mPopWindow = new PopupWindow(oralDownloadView, screenWidth, (int) (screenHeight * 0.8));
                }

                mProgressBar = oralDownloadView.findViewById(R.id.tutor_circle_progress);
                mDialogMsgTv = oralDownloadView.findViewById(R.id.tutor_progress_msg);
                mFailedOrSuccessIv = oralDownloadView.findViewById(R.id.error_or_success_iv);

                mPopWindow.setBackgroundDrawable(new BitmapDrawable());
                // Without focus, key events stay with the activity behind the popup.
                mPopWindow.setFocusable(false); // 不可获得焦点
                mPopWindow.setTouchable(true); // 如果为false，则触摸事件被拦截，不向下传递
                mPopWindow.setOutsideTouchable(false);// 触摸外部不取消弹出框

                // The ring starts empty and the denominator is fixed at 100, so setPopProgress
                // values are read as percentages.
                mProgressBar.setProgress(0);
                mProgressBar.setMaxProgress(100);
            }
            // 已创建过弹窗时也会重新显示
            mCtx.runOnUiThread(() -> {
                // The Handler is created inside the UI-thread runnable, so it posts to the main
                // looper; after mShowDelay ms the popup is shown only if the activity is still
                // running, while the message and ring switch to the downloading state either way.
                new Handler().postDelayed(() -> {
                    if (null != mCtx && !mCtx.isFinishing()) {
                        if (mParentView != null) {
                            if (mPopWindow != null) {
                                mPopWindow.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
                            }
                        }
                    }
                    showDownloadingProgressIcon();
                }, mShowDelay);
            });
        } catch (Exception e) {
            e.printStackTrace();
            CLogger.e(TAG, "下载进度弹窗出错,错误信息=====>" + e.getMessage());
        }
    }

    public void showDownloadFailed(String msg) {
        // Resets and hides the ring, then shows msg with the failure image; showDownloadFinish
        // below differs only in its success image.
        mCtx.runOnUiThread(() -> {
            setPopWindowText(msg);
            if (mProgressBar != null && mFailedOrSuccessIv != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                mFailedOrSuccessIv.setVisibility(View.VISIBLE);
                mFailedOrSuccessIv.setBackgroundResource(R.mipmap.common_load_failed);
            }
        });
    }

    public void showDownloadFinish(String msg) {
        mCtx.runOnUiThread(() -> {
            setPopWindowText(msg);
            if (mProgressBar != null && mFailedOrSuccessIv != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                mFailedOrSuccessIv.setVisibility(View.VISIBLE);
                mFailedOrSuccessIv.setBackgroundResource(R.mipmap.common_load_success);
            }
        });
    }

    /**
     * 正在下载进度条
     */
    public void showDownloadWindow(String downText) {
        try {
            if (mCtx != null && mPopWindow == null) {
                View oralDownloadView =
                        LayoutInflater.from(mCtx).inflate(R.layout.common_dialog_loadpage, null);

                // 获取屏幕宽高
                int screenWidth = CDisplayUtils.getScreenWidth();
                int screenHeight = CDisplayUtils.getScreenHeight();

                // Always sized for portrait, whatever the current orientation.
                mPopWindow = new PopupWindow(oralDownloadView, screenWidth, (int) (screenHeight * 0.8));

                mProgressBar = oralDownloadView.findViewById(R.id.tutor_circle_progress);
                mDialogMsgTv = oralDownloadView.findViewById(R.id.tutor_progress_msg);
                mFailedOrSuccessIv = oralDownloadView.findViewById(R.id.error_or_success_iv);

                mPopWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopWindow.setFocusable(false); // 不可获得焦点
                mPopWindow.setTouchable(true); // 如果为false，则触摸事件被拦截，不向下传递
                mPopWindow.setOutsideTouchable(false);// 触摸外部不取消弹出框

                mProgressBar.setProgress(0);
                mProgressBar.setMaxProgress(100);
            }
            // 显示
            new Handler().postDelayed(() -> {
                if (null != mCtx && !mCtx.isFinishing()) {
                    if (mParentView != null) {
                        if (mPopWindow != null) {
                            mPopWindow.showAtLocation(mParentView, Gravity.CENTER, 0, 0);
                        }
                    }
                }
            }, mShowDelay);
            showOperationWindow(OPERATION_PROGRESS, downText);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 显示网络检测提示框
     */
    public void showNetDialog(CommonDialog.DialogClickCallback dialogClickCallback, String content) {
        // Returns without calling the callback if the activity is gone or finishing.
        if (mCtx == null || mCtx.isFinishing()) return;
        mCtx.runOnUiThread(() -> {
            // On Wi-Fi the confirm path runs at once on the UI thread with no dialog; otherwise
            // the user decides through the warning dialog.
            if (networkChecker.isWifi()) {
                // wifi状态下直接确认
                dialogClickCallback.onConfirmDownload();
            } else {
                // 非wifi状态下弹框提示
                if (netDialog == null) {
                    netDialog = new CommonDialog(mCtx);
                }
                // The callback is rebound on each call, so only the latest caller is notified.
                netDialog.setDownloadWarningCallback(dialogClickCallback);
                netDialog.setDialogContent(content, "取消", "继续");
                netDialog.show();
            }
        });
    }


    /**
     * 操作进度条
     */
    public void showOperationWindow(int op, String location) {
        // op selects the final state: OPERATION_PROGRESS hides the icon, OPERATION_SUCCESS shows
        // the success image, and any other value is treated as failure. The ring is hidden in
        // every case. The in-progress text is written first; with op 1 or any failure value it is
        // then overwritten by location plus the success or failure suffix.
        mCtx.runOnUiThread(() -> {
            setPopWindowText(location + "中……");
            if (mProgressBar != null && mFailedOrSuccessIv != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
                if (op == OPERATION_PROGRESS) {
                    mFailedOrSuccessIv.setVisibility(View.GONE);
                } else if (op == OPERATION_SUCCESS) {
                    mFailedOrSuccessIv.setVisibility(View.VISIBLE);
                    mFailedOrSuccessIv.setBackgroundResource(R.mipmap.common_load_success);
                    setPopWindowText(location + "成功");
                } else {
                    mFailedOrSuccessIv.setVisibility(View.VISIBLE);
                    mFailedOrSuccessIv.setBackgroundResource(R.mipmap.common_load_failed);
                    setPopWindowText(location + "失败");
                }
            }

        });
    }


    /**
     * 显示网络检测提示框
     */
    public void showNetDialog(CommonDialog.DialogClickCallback dialogClickCallback, String content, String left, String right) {
        // Same flow as the two-argument overload, but with caller-chosen labels: left for cancel,
        // right for confirm.
        if (mCtx == null || mCtx.isFinishing()) return;
        mCtx.runOnUiThread(() -> {
            if (networkChecker.isWifi()) {
                // wifi状态下直接确认
                dialogClickCallback.onConfirmDownload();
            } else {
                // 非wifi状态下弹框提示
                if (netDialog == null) {
                    netDialog = new CommonDialog(mCtx);
                }
                netDialog.setDownloadWarningCallback(dialogClickCallback);
                netDialog.setDialogContent(content, left, right);
                netDialog.show();
            }
        });
    }


}
