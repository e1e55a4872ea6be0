/*
 * Converts dp to pixels and reports the screen size, reading the display metrics of the context
 * that CUtils gives.
 */
package com.syvinix.utils;

/**
 * 类描述：屏幕尺寸与单位换算的工具类
 */
public class CDisplayUtils {

    private CDisplayUtils() {
        // Throwing here stops even reflective construction from making an instance.
        throw new UnsupportedOperationException("CDisplayUtils cannot be initialized");
    }

    /**
     * dp 转 px
     */
    public static int dp2px(float dpValue) {
        float scale = CUtils.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth() {
        return CUtils.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度(px)
     */
    public static int getScreenHeight() {
        return CUtils.getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
