package com.web.old.fly.utils;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class CBreathAnimationUtils {

	/**
	 * Shrinks the view a little while it is pressed; the click itself is left to the view.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static void clickScaleAnim(View view) {
		view.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
					break;
			}
			return false;
		});
	}
}
