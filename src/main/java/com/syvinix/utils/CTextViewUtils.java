/*
 * Helpers that wire an input field to an optional clear button and an optional password-visibility
 * checkbox, plus a reader and a visibility toggle for the field. addEditTextListener installs
 * click, checked-change, focus and text listeners on the given views. The focus and text listeners
 * apply the same rule: the companions show only while the field is focused and non-empty. Checking
 * the box calls setPsdVisibility, which swaps the transformation method and, for an EditText,
 * delegates to CEditTextUtils.setSelection. The class stores nothing; the listeners hold the views
 * they were given.
 */
package com.syvinix.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 类描述：   TextView相关的工具类
 */
public class CTextViewUtils {


    /**
     * 获取输入框的内容
     */
    public static String getText(TextView tv) {
        if (null == tv) {
            return "";
        }
        // The text is trimmed, so whitespace-only content counts as empty in the focus listener
        // below.
        return tv.getText().toString().trim();
    }

    /**
     * 设置密码是否可见
     *
     * @param visibility 是否可见
     */
    public static void setPsdVisibility(final TextView tv_et,
                                        boolean visibility) {
        if (null == tv_et) {
            return;
        }
        // Visible uses HideReturnsTransformationMethod, which shows the characters; hidden uses
        // PasswordTransformationMethod, which masks them.
        tv_et.setTransformationMethod(visibility ? HideReturnsTransformationMethod
                .getInstance() : PasswordTransformationMethod.getInstance());
        //设置光标到最后
        if (tv_et instanceof EditText) {
            CEditTextUtils.setSelection((EditText) tv_et);
        }
    }

    /**
     * 编辑框，添加清除按键
     */
    public static void addEditTextListener(final TextView mContentTv,
                                           final View mClearBtn) {
        // Passing null for the checkbox skips all checkbox wiring and visibility updates.
        addEditTextListener(mContentTv, mClearBtn, null);
    }

    /**
     * 编辑框，添加清除按键和密码可见切换
     *
     * @param mContentTv  输入框
     * @param mClearBtn   清除文字
     * @param checkMonitor 是否可见密码
     */
    public static void addEditTextListener(final TextView mContentTv,
                                           final View mClearBtn, final CheckBox checkMonitor) {
        // Without a field nothing is wired, not even the clear button.
        if (mContentTv == null) {
            return;
        }
        //clear button
        if (mClearBtn != null) {
            mClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the text watcher below, which then hides the clear
                    // button and the checkbox.
                    mContentTv.setText(null);
                }
            });
        }
        //working with checkbox
        if (checkMonitor != null) {
            checkMonitor
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                    boolean isChecked) {
                            // The checked state maps directly onto visibility: checked shows the
                            // password.
                            setPsdVisibility(mContentTv, isChecked);
                        }
                    });

        }

        mContentTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                boolean isEmpty = TextUtils.isEmpty(getText(mContentTv));
                if (mClearBtn != null) {
                    // The button shows only when the field is focused and its trimmed text is
                    // non-empty; losing focus hides it.
                    mClearBtn.setVisibility(!isEmpty && b ? View.VISIBLE
                            : View.GONE);
                }
                if (checkMonitor != null) {
                    checkMonitor
                            .setVisibility(isEmpty || !b ? View.GONE
                                    : View.VISIBLE);
                }
            }
        });
        mContentTv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                // Focus is read from the field because this callback does not report it. The
                // checkbox uses the inverse test, so both companions appear and disappear
                // together.
                boolean isFocus = mContentTv.hasFocus();
                if (mClearBtn != null) {
                    mClearBtn.setVisibility(!isEmpty && isFocus ? View.VISIBLE
                            : View.GONE);
                }
                if (checkMonitor != null) {
                    checkMonitor
                            .setVisibility(isEmpty || !isFocus ? View.GONE
                                    : View.VISIBLE);

                }
            }
        });
    }
}
