/*
 * Stand-in for okrx2 2.0.2's ObservableBody (com.lzy.net:okrx2, not served): an RxJava 2
 * Observable that runs the request when subscribed and emits the converted body; disposing it
 * cancels the call.
 */
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.request.base.Request;

import io.reactivex.Observable;
import io.reactivex.exceptions.Exceptions;
import okhttp3.Call;
import okhttp3.Response;

public class ObservableBody<T> implements CallAdapter<T, Observable<T>> {
    @Override
    public Observable<T> adapt(Request<T, ?> request) {
        return Observable.create(emitter -> {
            Call call = request.getRawCall();
            emitter.setCancellable(call::cancel);
            T body;
            try (Response response = call.execute()) {
                body = request.getConverter().convertResponse(response);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                emitter.tryOnError(e);
                return;
            }
            if (body != null) {
                emitter.onNext(body);
            }
            emitter.onComplete();
        });
    }
}
