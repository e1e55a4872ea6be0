/*
 * Shows a modal, centred confirmation dialog with a message, an optional title and two buttons,
 * and reports the pressed button to a caller-supplied DialogClickCallback before closing itself.
 * The constructor inflates the layout, finds the views and wires the buttons, so the setters can
 * be used right after construction. Back presses and outside touches are disabled, leaving the
 * buttons as the only way to close it.
 */
package com.web.old.fly.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.web.old.R;
import com.web.old.fly.utils.CBreathAnimationUtils;
import com.syvinix.utils.CDisplayUtils;
import com.syvinix.utils.CLogger;

/**
 * 通用确认弹框
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private DialogClickCallback mClickListener = null;
    private TextView mContent;
    private TextView mConfirm;
    private TextView mCancel;
    private TextView mTitle;

    public CommonDialog(@NonNull Context context) {
        super(context, R.style.NetworkDialog);
        // The layout must be set before initView, which looks up the text views in it; initEvents
        // then relies on those fields being non-null.
        setContentView(R.layout.layout_network_dialog);
        initView();
        initEvents();
    }

    private void initEvents() {
        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }


    private void initView() {
        mContent = findViewById(R.id.network_warn_text);
        mCancel = findViewById(R.id.btn_cancel);
        mConfirm = findViewById(R.id.btn_confirm);
        mTitle = findViewById(R.id.network_dialog_title);
        CBreathAnimationUtils.clickScaleAnim(mCancel);
        CBreathAnimationUtils.clickScaleAnim(mConfirm);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setDimAmount(0.75f);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window width is the screen width less 40 px on each side, so 1080 becomes 1000; height
        // follows the content.
        params.width = CDisplayUtils.getScreenWidth() - 2 * 40;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void dismiss() {
        // Any exception from the superclass dismiss is logged rather than thrown, so callers never
        // see it.
        try {
            super.dismiss();
        } catch (Exception e) {
            CLogger.e("CommonDialog", "通用弹窗取消错误,错误信息=====>" + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss; with no callback set, either button only closes the
        // dialog.
        if (v.getId() == R.id.btn_cancel) {
            if (null != mClickListener) {
                mClickListener.onCancel();
            }
            dismiss();
        } else if (v.getId() == R.id.btn_confirm) {
            if (null != mClickListener) {
                mClickListener.onConfirmDownload();
            }
            dismiss();
        }
    }

    /**
     * left labels the cancel button and right labels the confirm button.
     */
    public void setDialogContent(String content, String left, String right) {
        mContent.setText(content);
        mCancel.setText(left);
        mConfirm.setText(right);
    }

    public void setDialogTitle(String dialogTitle) {
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(dialogTitle);
    }

    public void setDialogTitleGone() {
        mTitle.setVisibility(View.GONE);
    }

    /**
     * 设置回调监听
     */
    public void setDownloadWarningCallback(@NonNull DialogClickCallback listener) {
        this.mClickListener = listener;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            CLogger.e("CommonDialog", "通用弹窗弹出错误,错误信息=====>" + e.getMessage());
        }
    }

    public interface DialogClickCallback {
        void onCancel();

        void onConfirmDownload();
    }
}
