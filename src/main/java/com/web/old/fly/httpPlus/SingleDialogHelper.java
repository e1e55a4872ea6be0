package com.web.old.fly.httpPlus;

import android.app.Dialog;

/**
 * Shows and dismisses one dialog, each only when it is not already in that state.
 */
public abstract class SingleDialogHelper<T extends Dialog> {

	public abstract T getDialog();

	public void show() {
		T dialog = getDialog();
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		T dialog = getDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
