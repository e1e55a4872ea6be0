package com.syvinix.utils;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * 类描述：提供Toast的公用类 
 *
 */
public class CToastUtils {

    /**
     * 私有构造函数
     */
    private CToastUtils() {
        throw new UnsupportedOperationException("CToastUtils cannot be initialized");
    }    
    
    /**
     * 当前显示的文字Toast
     */
    private static Toast mToast;
    
    /**
     * Kept separate from mToast, so a text toast and a view toast can be up together. Each call
     * cancels only its own kind.
     */
    private static Toast mLayoutToast;
    /**
     * 显示一个Toast.方法
     * 
     * @param content 提示内容
     */
    public static void show(String content) {
        // The default text toast sits at the bottom, raised 100dp.
        show(content,Gravity.BOTTOM ,0, CDisplayUtils.dp2px(100.0F));
    }

    /**
     * 显示一个Toast(供资源加载等业务提示使用)
     *
     * @param content 提示内容
     */
    public static void showCustomerToast(String content) {
        show(content);
    }

    /**
     * 显示一个 toast，带提示帧
     * @param v 自定义的视图
     * @param gravity 显示的位置
     */
    public static void showView(View v, int gravity){
        showView(v, gravity, 0, 0);
    }
    /**
     * 显示一个底部 toast，带提示帧
     * @param v 自定义的视图
     */
    public static void showViewBottom(View v){
        showView(v, Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * 显示一个居中 toast，带提示帧
     * @param v 自定义的视图
     */
    public static void showViewCenter(View v) {
        showView(v, Gravity.CENTER, 0, 0);
    }
    
    /**
     * 显示一个上部 toast，带提示帧
     * @param v 自定义的视图
     */
    public static void showViewTop(View v) {
        showView(v, Gravity.TOP, 0, 0);
    }
    
    /**
     * 显示一个Toast.方法
     * 
     * @param resid 提示内容消息id
     */
    public static void show(int resid) {
        // Throws IllegalArgumentException if CUtils.init has not run, because the string lookup
        // happens before any guarded code.
        show(CUtils.getContext().getString(resid), false);
    }


    /**
     * 显示一个 toast，带提示帧
     * @param v 自定义的视图
     * @param gravity 显示的位置
     * @param xOffset x坐标
     * @param yOffset y坐标
     */
    public static void showView(View v, int gravity, int xOffset, int yOffset){
        try {
            // Cancelling first stops repeated calls from queueing one long toast after another.
            if (mLayoutToast != null) {
                mLayoutToast.cancel();
            }
            // A new Toast is built on every call to hold the given view. Any failure, including an
            // uninitialised CUtils, is printed and swallowed.
            mLayoutToast = new Toast(CUtils.getContext());
            mLayoutToast.setDuration(Toast.LENGTH_LONG);
            mLayoutToast.setGravity(gravity, xOffset, yOffset);
            mLayoutToast.setView(v);
            mLayoutToast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * 显示Toast
     * @param id 要显示的字符串id
     * @param isWindow, 显示在window空间中心
     */
    public static void show(int id, boolean isWindow) {
        show(CUtils.getContext().getString(id), isWindow);
    }
    
    /**
     * 显示Toast
     * @param content 要显示的字符串
     * @param isWindow, 显示在window空间中心
     */
    public static void show(String content, boolean isWindow) {
        if (isWindow) {
            show(content, Gravity.CENTER, 0, 0);
        } else {
            show(content);
        }
    }
    
    /**
     * 显示Toast
     * @param content 要显示的字符串
     * @param where, 如CENTER 显示在window居中
     * @param xOffset 水平偏移值
     * @param yOffset 垂直偏移值
     */
    public static void show(String content, int where, int xOffset, int yOffset) {
        if (CUtils.getContext() == null) {
            return;
        }
        // Empty content shows nothing and leaves the current toast up.
        if (CEmptyUtils.isEmpty(content)) {
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        try {
            // Uses the application context, so the toast holds no reference to the context passed
            // to init. Failures here are dropped silently.
            mToast = Toast.makeText(CUtils.getContext().getApplicationContext(), content,
                    Toast.LENGTH_SHORT);
            mToast.setGravity(where, xOffset, yOffset);
            mToast.show();
        } catch (Exception ex) {
        }
    }

}
