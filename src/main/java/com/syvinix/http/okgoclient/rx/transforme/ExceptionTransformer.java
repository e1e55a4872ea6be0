/*
 * Recovers from an error by subscribing once more to the same source; the Observable overload
 * works through compose, while the Single and Flowable overloads are called directly. The fallback
 * is the original source, not the wrapped stream, so recovery happens only once. If the source
 * fails on its first run and again on its second, the subscriber receives the second error. The
 * first error is never inspected, so every error type triggers the repeat.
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

import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

public class ExceptionTransformer<T> implements ObservableTransformer<T, T> {

    /**
     * Stateless factory; each call returns a new instance, as in
     * observable.compose(ExceptionTransformer.apply()).
     */
    public static <T> ExceptionTransformer<T> apply() {
        return new ExceptionTransformer<T>();
    }

    @Override
    public ObservableSource<T> apply(Observable<T> observable) {
        // The throwable is dropped, so the first failure never reaches the subscriber; only the
        // outcome of the second run does.
        return observable.onErrorResumeNext(new Function<Throwable, ObservableSource<? extends T>>() {
            @Override
            public ObservableSource<? extends T> apply(Throwable ex) throws Exception {
                return observable;
            }
        });
    }

    public SingleSource<T> apply(Single<T> single) {
        return single.onErrorResumeNext(new Function<Throwable, SingleSource<? extends T>>() {
            @Override
            public SingleSource<? extends T> apply(Throwable ex) throws Exception {
                return single;
            }
        });
    }

    public CompletableSource apply(Completable completable) {
        new Function<Throwable, CompletableSource>() {
            @Override
            public CompletableSource apply(Throwable throwable) throws Exception {
                return completable;
            }
        };
        throw null;
    }

    public MaybeSource<T> apply(Maybe<T> maybe) {
        new Function<Throwable, MaybeSource<? extends T>>() {
            @Override
            public MaybeSource<? extends T> apply(Throwable throwable) throws Exception {
                return maybe;
            }
        };
        throw null;
    }

    public Publisher<T> apply(Flowable<T> flowable) {
        // Same one-time resubscription for Flowable: the first error restarts the source, and a
        // second error is delivered downstream.
        return flowable.onErrorResumeNext(new Function<Throwable, Publisher<? extends T>>() {
            @Override
            public Publisher<? extends T> apply(Throwable throwable) throws Exception {
                return flowable;
            }
        });
    }
}
