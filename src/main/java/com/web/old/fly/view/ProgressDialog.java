/*
 * Shows a centred message dialog that the back key can close but outside touches cannot; show,
 * hide and dismiss do nothing when the owning activity is finishing. The context must be an
 * Activity, because all three cast it to one.
 */
package com.web.old.fly.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.web.old.R;

public class ProgressDialog extends Dialog{

    private Context mContext;
    private TextView tvMsg;

    public ProgressDialog(@NonNull Context context) {
        super(context, R.style.progress_dialog);
        mContext = context;
        setContentView(R.layout.layout_dialog_progress);
        tvMsg = findViewById(R.id.tv_msg);
        // 可被取消，但点击外部不取消
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        try {
            // A failed cast or window error is printed instead of thrown.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {
        try {
            // Unlike dismiss, hide also requires the dialog to be showing.
            if (mContext != null && !((Activity) mContext).isFinishing() && isShowing()) {
                super.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setText(CharSequence text) {
        tvMsg.setText(text);
    }

    /**
     * A primitive char argument picks show(int) by widening before boxing is tried, so only a
     * Character object reaches this overload.
     */
    public void show(Character ch) {
        setText(String.valueOf(ch));
        show();
    }

    public void setText(@StringRes int resId) {
        tvMsg.setText(resId);
    }

    /**
     * resId must name a string resource, since setText passes it to TextView.setText.
     */
    public void show(int resId) {
        setText(resId);
        show();
    }

    @Override
    public void show() {
        try {
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                super.show();
            }
        } catch (Exception e) {
        }
    }
}
