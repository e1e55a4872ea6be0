/*
 * Moves an EditText's cursor to the end of its current text.
 */
package com.syvinix.utils;

import android.widget.EditText;

/**
 * 类描述：EditText相关的工具类
 */
public class CEditTextUtils {

    private CEditTextUtils() {
        throw new UnsupportedOperationException("CEditTextUtils cannot be initialized");
    }

    /**
     * 设置光标到最后
     */
    public static void setSelection(EditText et) {
        // An index equal to the text length puts the cursor after the last character, and empty
        // text gives 0.
        et.setSelection(et.getText().length());
    }
}
