/*
 * Draws a square ring progress indicator: a filled inner circle, a full background ring, a
 * progress arc sweeping clockwise from twelve o'clock, and the progress value with a percent sign
 * centred inside. Colours come from XML attributes in the two-argument constructor, or from fixed
 * defaults otherwise. Callers set the value with setProgress on the UI thread, or with
 * setProgressNotInUiThread from other threads; both store the value and schedule a redraw, and
 * onDraw recomputes everything from the current size.
 */
package com.web.old.fly.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.web.old.R;

/**
 * 简易环形进度条
 */
public class CircleProgressBar extends View {
    /**
     * Denominator of the sweep only; the label ignores it, so the text reads as a true percentage
     * only while this stays 100.
     */
    private int maxProgress;

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    private int progress;
    private final int progressStrokeWidth;

    // 画圆所在的矩形区域
    public RectF oval;
    public Paint paint; // 定义画笔

    private int bgCircle;
    private int bgArc;
    private int progressAcr;
    private final int mValueAngel90;
    private final int mValueAngel360;
    private final int mHeightOffset;
    private final int mDefaultBgColor;

    public CircleProgressBar(Context context) {
        super(context);
        progressStrokeWidth = 2;
        maxProgress = 100;
        progress = 0;
        bgCircle = 0;
        bgArc = 0xff848484;
        progressAcr = 0xFFFFFFFF;
        mValueAngel90 = 90;
        mValueAngel360 = 360;
        mHeightOffset = 4;
        mDefaultBgColor = 0xff848484;
        init();
    }

    private void init() {
        oval = new RectF();
        paint = new Paint(); // 定义画笔
    }


    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressStrokeWidth = 2;
        maxProgress = 100;
        progress = 0;
        bgCircle = 0;
        bgArc = 0xff848484;
        progressAcr = 0xFFFFFFFF;
        mValueAngel90 = 90;
        mValueAngel360 = 360;
        mHeightOffset = 4;
        mDefaultBgColor = 0xff848484;
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);// 获取自定义属性和默认值
        bgCircle = mTypedArray.getInt(R.styleable.CircleProgressBar_bgCircle, 0);
        bgArc = mTypedArray.getInt(R.styleable.CircleProgressBar_bgArc, mDefaultBgColor);
        progressAcr = mTypedArray.getInt(R.styleable.CircleProgressBar_progressAcr, 0xFFFFFFFF);
        mTypedArray.recycle();
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth(); // 获取进度条的宽度
        int height = this.getHeight(); // 获取进度条的高度
        // A non-square view is drawn in its top-left square of side min(width, height), so a
        // 300x200 view draws a 200x200 ring.
        if (width != height) {
            int m = Math.min(width, height);
            width = m; // 控件的宽高强制设成一样
            height = m;
        }

        //画矩形（事实上是圆弧所在的矩形）
        oval.left = progressStrokeWidth / 2; // 左上角x
        oval.top = progressStrokeWidth / 2; // 左上角y
        oval.right = width - progressStrokeWidth / 2; // 右下角x
        oval.bottom = height - progressStrokeWidth / 2; // 右下角y
        canvas.drawColor(Color.TRANSPARENT);

        paint.setAntiAlias(true); // 设置画笔为抗锯齿
        paint.setColor(bgCircle); // 设置画笔颜色

        // The shared paint ends every onDraw in FILL style, as a new Paint starts, so this inner
        // circle is filled on every pass; with the default bgCircle of 0 it is fully transparent.
        int mRadius = width / 2;
        canvas.drawCircle(mRadius, width / 2, mRadius - progressStrokeWidth, paint); // 画出圆圈

        paint.setStrokeWidth(progressStrokeWidth); // 设置圆环的宽度
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setColor(bgArc);  // 设置画笔颜色
        paint.setColor(Color.parseColor("#ff848484"));
        // Start angle -90 is twelve o'clock, and the 360-degree sweep draws the whole track the
        // progress arc sits on.
        canvas.drawArc(oval, -mValueAngel90, mValueAngel360, false, paint); // 画出完整的背景圆环

        paint.setColor(progressAcr);  // 设置画笔颜色
        // Sweep is progress/maxProgress of a full turn: 25 of 100 gives 90 degrees, ending at
        // three o'clock. The float cast keeps the fraction from truncating to zero.
        canvas.drawArc(oval, -mValueAngel90, ((float) progress / maxProgress) * mValueAngel360, false, paint); // 根据进度画圆弧

        paint.setStrokeWidth(1);
        String text = progress + "%";// 显示的字
        // Text size is a quarter of the side; on a 200 px side it is 50, and the baseline below
        // sits at 100 + 25 - 4 = 121 so the digits look vertically centred.
        int textHeight = height / 4;// 根据圈的大小设置字体大小
        paint.setTextSize(textHeight);
        int textWidth = (int) paint.measureText(text, 0, text.length());

        paint.setStyle(Paint.Style.FILL);// 设置实心
        paint.setColor(0xFFFFFFFF); // 进度对应的百分比颜色
        canvas.drawText(text, mRadius - textWidth / 2 - 2, width / 2 + textHeight / 2 - mHeightOffset, paint); // 画字
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }
}
