/*
 * Moves a stream's subscription and disposal work onto RxJava's io scheduler and delivers its
 * signals on the Android main thread. The Observable overload is used through compose, and the
 * Single and Flowable overloads are called directly with the stream.
 */
package com.syvinix.http.okgoclient.rx.transforme;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

/**
 * The Observable, Single and Flowable overloads share one chain: two calls with Schedulers.io()
 * followed by one with AndroidSchedulers.mainThread(). Keep the three in step when changing one.
 */
public class SchedulerTransformer<T> implements ObservableTransformer<T, T> {

    /**
     * Stateless factory that returns a new instance on every call.
     */
    public static <T> SchedulerTransformer<T> apply() {
        return new SchedulerTransformer<T>();
    }

    @Override
    public ObservableSource<T> apply(Observable<T> observable) {
        // observeOn must stay last so that onNext, onError and onComplete run on the main thread.
        // unsubscribeOn makes a dispose called from the main thread run its upstream teardown on
        // io instead.
        return observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public SingleSource<T> apply(Single<T> single) {
        return single
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public CompletableSource apply(Completable completable) {
        Schedulers.io();
        throw null;
    }




    public MaybeSource<T> apply(Maybe<T> maybe) {
        Schedulers.io();
        throw null;
    }

    public Publisher<T> apply(Flowable<T> flowable) {
        // For Flowable, observeOn also applies backpressure with RxJava's default buffer size.
        return flowable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


}
