/*
 * Base RxJava observer for requests that can drive an optional progress indicator. It shows the
 * indicator on subscribe and dismisses it on an item, on completion, on error or on cancel. Errors
 * are sorted by type: ResultException goes to onNetError, FailedException goes to onFailed with
 * its ErrorEntityNew, and anything else goes to onCodeError. Subclasses override these hooks.
 */
package com.web.old.fly.httpPlus.observer;

import com.syvinix.http.okgoclient.exception.ResultException;
import com.web.old.fly.bean.ErrorEntityNew;
import com.web.old.fly.httpPlus.interfaces.IProgressBar;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import io.reactivex.internal.util.EndConsumerHelper;

public abstract class RxObserver<T> implements Observer<T> {
	private Disposable disposable;
	public IProgressBar mIProgressBar;

	public RxObserver() {
	}

	public RxObserver(IProgressBar iProgressBar) {
		mIProgressBar = iProgressBar;
	}


	public final void cancel() {
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
		if (mIProgressBar != null) {
			mIProgressBar.dismiss();
		}
	}



	public void onFailed(ErrorEntityNew errorEntity) {

	}

	public void onNetError(ResultException e) {

	}

	public void onCodeError(Throwable e) {
		e.printStackTrace();
	}

	@Override
	public void onComplete() {
		if (mIProgressBar != null) {
			mIProgressBar.dismiss();
		}
	}

	@Override
	public void onError(Throwable e) {
		if (e instanceof ResultException) {
			onNetError((ResultException) e);
		} else if (e instanceof FailedException) {
			onFailed(((FailedException) e).getErrorEntity());
		} else {
			onCodeError(e);
		}
		// onComplete runs after the error hook so the indicator is dismissed on failure too. Any
		// subclass override of onComplete therefore also runs on errors.
		onComplete();
	}

	@Override
	public void onNext(T t) {
		if (mIProgressBar != null) {
			mIProgressBar.dismiss();
		}
	}

	public void onStart() {
		if (mIProgressBar != null) {
			mIProgressBar.show();
		}
	}

	@Override
	public final void onSubscribe(Disposable d) {
		// validate accepts only the first Disposable. A second one is disposed and reported as an
		// error, and onStart is then skipped.
		if (EndConsumerHelper.validate(this.disposable, d, getClass())) {
			this.disposable = d;
			onStart();
		}
	}

}
