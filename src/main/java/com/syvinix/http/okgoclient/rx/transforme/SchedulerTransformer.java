package com.syvinix.http.okgoclient.rx.transforme;

import j3.a_2;
import j3.c_2;
import j3.d_2;
import j3.e_2;
import j3.g_2;
import j3.h_2;
import j3.i_2;
import j3.j_2;
import j3.m_2;
import j3.o_2;

/**
 * The Observable, Single and Flowable overloads share one chain: two calls with f4.a_2.a()
 * followed by one with l3.a_2.a(). Keep the three in step when changing one.
 */
public class SchedulerTransformer<T> implements j_2<T, T> {

    public static <T> SchedulerTransformer<T> apply() {
        return new SchedulerTransformer<T>();
    }

    @Override
    public i_2<T> apply(h_2<T> observable) {
        return observable
                .p(f4.a_2.a())
                .s(f4.a_2.a())
                .l(l3.a_2.a());
    }

    public o_2<T> apply(m_2<T> single) {
        return single
                .g(f4.a_2.a())
                .i(f4.a_2.a())
                .d(l3.a_2.a());
    }

    public c_2 apply(a_2 completable) {
        f4.a_2.a();
        throw null;
    }




    public g_2<T> apply(e_2<T> maybe) {
        f4.a_2.a();
        throw null;
    }

    public s5.a_2<T> apply(d_2<T> flowable) {
        return flowable
                .e(f4.a_2.a())
                .g(f4.a_2.a())
                .b(l3.a_2.a());
    }


}
