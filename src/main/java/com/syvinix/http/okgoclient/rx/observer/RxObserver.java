/*
 * Base RxJava observer that sorts errors into three hooks: a ResultException goes to onNetError,
 * an ErrorEntityException goes to onFailed with its ErrorEntity, and anything else goes to
 * onCodeError, which by default prints the stack trace. After routing an error, onError calls
 * onComplete, so code placed in onComplete runs whether the stream ends normally or with an error.
 * The Disposable received in onSubscribe is kept for cancel.
 */
package com.syvinix.http.okgoclient.rx.observer;

import com.syvinix.http.okgoclient.exception.ErrorEntityException;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.rx.entity.ErrorEntity;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.util.EndConsumerHelper;

public abstract class RxObserver<T> implements Observer<T> {

    private Disposable disposable;

    public void onStart() {

    }

    @Override
    public void onNext(T t) {

    }

    @Override
    public void onError(Throwable e) {
        //网络异常
        if (e instanceof ResultException) {
            onNetError((ResultException) e);
        } else if (e instanceof ErrorEntityException) {
            onFailed(((ErrorEntityException) e).getErrorEntity());
        } else {
            onCodeError(e);
        }
        onComplete();
    }

    @Override
    public void onComplete() {

    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        // EndConsumerHelper.validate accepts only the first Disposable and rejects a second
        // subscription, so onStart runs at most once per observer.
        if (EndConsumerHelper.validate(this.disposable, disposable, this.getClass())) {
            this.disposable = disposable;
            onStart();
        }
    }

    public final void cancel() {
        // Does nothing before onSubscribe has run or once the stream is already disposed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    public void onNetError(ResultException e) {

    }

    public void onCodeError(Throwable e) {
        e.printStackTrace();
    }

    public void onFailed(ErrorEntity e) {
    }
}
