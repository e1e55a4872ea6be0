package com.syvinix.http.okgoclient.rx.transforme;

import j3.a_2;
import j3.c_2;
import j3.d_2;
import j3.e_2;
import j3.h_2;
import j3.i_2;
import j3.j_2;
import j3.m_2;
import j3.o_2;

import p3.g_2;

/**
 * Each error handler ignores the Throwable and returns the very source it was attached to. A
 * failure therefore falls back to that same upstream instead of reaching the observer.
 */
public class ExceptionTransformer<T> implements j_2<T, T> {

    public static <T> ExceptionTransformer<T> apply() {
        return new ExceptionTransformer<T>();
    }

    @Override
    public i_2<T> apply(h_2<T> observable) {
        return observable.n(new g_2<Throwable, i_2<? extends T>>() {
            @Override
            public i_2<? extends T> apply(Throwable ex) throws Exception {
                // The Throwable is dropped and the original observable is always returned.
                return observable;
            }
        });
    }

    public o_2<T> apply(m_2<T> single) {
        return single.e(new g_2<Throwable, o_2<? extends T>>() {
            @Override
            public o_2<? extends T> apply(Throwable ex) throws Exception {
                return single;
            }
        });
    }

    public c_2 apply(a_2 completable) {
        new g_2<Throwable, c_2>() {
            @Override
            public c_2 apply(Throwable throwable) throws Exception {
                return completable;
            }
        };
        throw null;
    }

    public j3.g_2<T> apply(e_2<T> maybe) {
        new g_2<Throwable, j3.g_2<? extends T>>() {
            @Override
            public j3.g_2<? extends T> apply(Throwable throwable) throws Exception {
                return maybe;
            }
        };
        throw null;
    }

    public s5.a_2<T> apply(d_2<T> flowable) {
        return flowable.d(new g_2<Throwable, s5.a_2<? extends T>>() {
            @Override
            public s5.a_2<? extends T> apply(Throwable throwable) throws Exception {
                return flowable;
            }
        });
    }
}
