package com.syvinix.http.okgoclient.rx.convert;

import android.text.TextUtils;

import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.okgoclient.exception.ErrorEntityException;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.utils.EkwCommonJsonParser;

import com.lzy.okgo.convert.Converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The target type comes from this class's generic superclass, so it must be used as a subclass
 * that fixes T, such as new LanvifenConvert<Foo>(){}. A plain instance fails the cast and ends as a
 * ResultException.
 */
public  class LanvifenConvert<T> implements Converter<T> {

    private ResultException createResultException(Response response, Throwable e) {
        return ResultException.createResultException( 3000, "\u9047\u5230\u4e86\u4e00\u4e9b\u5c0f\u95ee\u9898\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5904\u7406", response.request(), response, e);
    }


    @Override
    public T convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        // string() consumes the body. A null body or empty text yields null rather than an error.
        String textString = body.string();
        //先校验body
        if (TextUtils.isEmpty(textString)) {
            return null;
        }

        Throwable throwable = null;
        try {
                String bodyStr = EkwCommonJsonParser.parse(textString);
                ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
                Type genType = pt.getActualTypeArguments()[0];
                return CommonJsonBuilder.fromJson(bodyStr, genType);

        } catch (ErrorEntityException e) {
            throw e;
        } catch (Throwable e) {
            throwable = e;
        }
        throw createResultException(response, throwable);


    }

}
