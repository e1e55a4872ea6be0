/*
 * Exception that carries an ErrorEntityNew so RxObserver.onError can pass the entity to onFailed.
 * It sets no message or cause.
 */
package com.web.old.fly.httpPlus.observer;

import com.web.old.fly.bean.ErrorEntityNew;

public class FailedException extends Exception {
	private ErrorEntityNew mErrorEntity;

	public FailedException(ErrorEntityNew errorEntity) {
		mErrorEntity = errorEntity;
	}

	public ErrorEntityNew getErrorEntity() {
		return mErrorEntity;
	}
}
