package com.syvinix.http.okgoclient.utils;

import com.syvinix.http.okgoclient.exception.ErrorEntityException;
import com.syvinix.http.okgoclient.rx.entity.ErrorEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the envelope {"code":0,"msg":"...","data":...} of a body: a code other than 0 is the
 * server's error, otherwise the body is returned for parsing.
 */
public class EkwCommonJsonParser {
    public static String parse(String body) throws ErrorEntityException, JSONException {
        JSONObject envelope = new JSONObject(body);
        int code = envelope.optInt("code", 0);
        if (code != 0) {
            throw new ErrorEntityException(new ErrorEntity(code, envelope.optString("msg")));
        }
        return body;
    }
}
