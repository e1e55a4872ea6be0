/*
 * Converts an OkHttp response into T for OkGo. The target type comes from a Class given to the
 * constructor, from a Type given to the constructor, or, when neither was given, from the type
 * argument of the generic superclass. convertResponse sends a Class to parseClass, a
 * ParameterizedType to parseParameterizedType and any other Type to parseType. Each parser returns
 * null when the type or the body is null, closes the response after a successful streamed parse,
 * and wraps any failure in a ResultException from createResultException.
 */
package com.syvinix.http.okgoclient.rx.convert;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.rx.entity.ErrorEntity;
import com.syvinix.http.okgoclient.rx.entity.HttpResult;

import com.lzy.okgo.convert.Converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConvert<T> implements Converter<T> {

    /**
     * Resolved lazily in convertResponse when neither type nor class was supplied, then cached, so
     * the reflection on the superclass runs once per converter.
     */
    private Type type;
    private Class<T> clazz;

    public JsonConvert() {
    }

    public JsonConvert(Type type) {
        this.type = type;
    }

    public JsonConvert(Class<T> clazz) {
        this.clazz = clazz;
    }

    private ResultException createResultException(Response response, Throwable e) {
        // Every parse failure maps to code 3000 with one fixed message; the request, the response
        // and the caught throwable are passed along with it.
        return ResultException.createResultException( 3000, "\u9047\u5230\u4e86\u4e00\u4e9b\u5c0f\u95ee\u9898\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5904\u7406", response.request(), response, e);
    }

    private T parseClass(Response response, Class<?> rawType) throws Exception {
        if (rawType == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        JsonReader jsonReader = new JsonReader(body.charStream());
        // String, JSONObject and JSONArray are built from the raw body text; the JsonReader
        // created above is consumed only by the final branch, which parses through
        // CommonJsonBuilder.
        if (rawType == String.class) {
            Throwable throwable = null;
            try {
                return (T) body.string();
            } catch (Throwable e) {
                throwable = e;
            }
            // Reached only when reading or converting the body threw; the caught throwable is
            // passed on with the response.
            throw createResultException(response, throwable);
        } else if (rawType == JSONObject.class) {
            Throwable throwable = null;
            try {
                //使用json对象
                return (T) new JSONObject(body.string());
            } catch (Throwable e) {
                throwable = e;
            }
            throw createResultException(response, throwable);
        } else if (rawType == JSONArray.class) {
            Throwable throwable = null;
            try {
                //使用json数组
                return (T) new JSONArray(body.string());
            } catch (Throwable e) {
                throwable = e;
            }
            throw createResultException(response, throwable);
        } else {
            T t = null;
            Throwable throwable = null;
            try {
                // Any other class, such as a plain entity like User, is bound from the streamed
                // JSON by CommonJsonBuilder.
                t = (T) CommonJsonBuilder.fromJson(jsonReader, rawType);
                response.close();
            } catch (Throwable e) {
                throwable = e;
            }
            if (throwable != null) {
                throw createResultException(response, throwable);
            }
            return t;
        }
    }

    private T parseParameterizedType(Response response, ParameterizedType type) throws Exception {
        if (type == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        JsonReader jsonReader = new JsonReader(body.charStream());
        Type rawType = type.getRawType();
        // Only the first type argument is inspected. For HttpResult<ErrorEntity> it is ErrorEntity
        // and for HttpResult<User> it is User; for Map<String, User> it is String, which goes
        // unused because the raw type is not HttpResult.
        Type typeArgument = type.getActualTypeArguments()[0];
        // Parameterized types other than HttpResult, such as List<User>, are parsed with the full
        // type in one step.
        if (rawType != HttpResult.class) {
            T t = null;
            Throwable throwable = null;
            try {
                t = CommonJsonBuilder.fromJson(jsonReader, type);
                response.close();
            } catch (Throwable e) {
                throwable = e;
            }
            if (throwable != null) {
                throw createResultException(response, throwable);
            }
            return t;
        } else {
            // HttpResult<ErrorEntity> is parsed with a type built from a TypeToken; every other
            // HttpResult<X> is parsed with the requested type itself.
            if (typeArgument == ErrorEntity.class) {
                HttpResult<ErrorEntity> result = null;
                Throwable throwable = null;
                try {
                    result = CommonJsonBuilder.fromJson(jsonReader, new TypeToken<HttpResult<ErrorEntity>>() {
                    }.getType());
                    response.close();
                    return (T) result;
                } catch (Throwable e) {
                    throwable = e;
                }
                if (throwable != null) {
                    throw createResultException(response, throwable);
                }

            } else {
                HttpResult<T> result = null;
                Throwable throwable = null;
                try {
                    result = CommonJsonBuilder.fromJson(jsonReader, type);
                    response.close();
                    return (T) result;
                } catch (Throwable e) {
                    throwable = e;
                }
                if (throwable != null) {
                    throw createResultException(response, throwable);
                }
            }
            return null;
        }
    }

    /**
     * Handles Types that are neither Class nor ParameterizedType, such as a GenericArrayType like
     * List<User>[], with the same parse, close and wrap steps.
     */
    private T parseType(Response response, Type type) throws Exception {
        if (type == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        JsonReader jsonReader = new JsonReader(body.charStream());
        T t = null;
        Throwable throwable = null;
        try {
            t = CommonJsonBuilder.fromJson(jsonReader, type);
            response.close();
        } catch (Throwable e) {
            throwable = e;
        }
        if (throwable != null) {
            throw createResultException(response, throwable);
        }
        return t;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        // When only clazz is set, the Class path is taken directly and type stays null, so this
        // branch is checked again on each call. When neither is set, the converter must be an
        // anonymous subclass that fixes T, such as new JsonConvert<Foo>(){}. Otherwise the generic
        // superclass is not a ParameterizedType, and the cast throws ClassCastException outside
        // the ResultException wrapping.
        if (type == null) {
            if (clazz == null)
                // 如果没有通过构造函数传进来，就自动的解析父类泛型的真实类型(通过反射技术)
                type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            else {
                return parseClass(response, clazz);
            }
        }

        // 解析type，得到最终的数据类型
        if (type instanceof ParameterizedType) {
            return parseParameterizedType(response, (ParameterizedType) type);
        } else if (type instanceof Class) {
            return parseClass(response, (Class) type);
        } else {
            return parseType(response, type);
        }
    }
}
