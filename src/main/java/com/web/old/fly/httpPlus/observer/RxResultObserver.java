/*
 * Observer for HttpResultNew responses that shows a toast for failure and network error messages
 * and unwraps the payload. A code of 0 passes the data to onSuccess. Any other code calls onFailed
 * only when the data itself is an ErrorEntityNew, and otherwise the response is dropped without
 * notice.
 */
package com.web.old.fly.httpPlus.observer;

import com.syvinix.http.okgoclient.exception.ResultException;
import com.web.old.fly.bean.ErrorEntityNew;
import com.web.old.fly.bean.HttpResultNew;
import com.web.old.fly.httpPlus.interfaces.IProgressBar;
import com.syvinix.utils.CToastUtils;

public abstract class RxResultObserver<T> extends RxObserver<HttpResultNew<T>> {

	public RxResultObserver() {
	}

	public RxResultObserver(IProgressBar iProgressBar) {
		super(iProgressBar);
	}

	@Override
	public void onFailed(ErrorEntityNew errorEntity) {
		super.onFailed(errorEntity);
		CToastUtils.show(errorEntity.getErrorMsg());
	}

	@Override
	public void onNetError(ResultException e) {
		super.onNetError(e);
		CToastUtils.show(e.getToastMessage());
	}

	@Override
	public void onNext(HttpResultNew<T> tHttpResult) {
		super.onNext(tHttpResult);
		T t = tHttpResult.getData();
		if (tHttpResult.getCode()==0) {
			onSuccess(t);
		} else {
			if (t instanceof ErrorEntityNew) {
				onFailed(((ErrorEntityNew) t));
			}
		}
	}

	public abstract void onSuccess(T t);
}
