package com.web.old.fly.httpPlus.interfaces;

import androidx.annotation.Nullable;

/**
 * A screen's loading dialog, shown while a request runs and dismissed when it ends.
 */
public interface IProgressBar<T> {
	T getDialog();

	void show();

	void show(@Nullable Character text);

	void show(int resId);

	void dismiss();
}
