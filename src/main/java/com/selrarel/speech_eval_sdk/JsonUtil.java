/*
 * Each call parses the whole string again. A malformed string, a missing key or a wrong type gives
 * -1 or "", which look the same as real values.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static int getJsonInt(String jsonStr,String key){
        try {
            return  new JSONObject(jsonStr).getInt(key);
        }catch (JSONException e){}
            return -1;
    }
    public static String getJsonString(String jsonStr,String key){
        try {
            return  new JSONObject(jsonStr).getString(key);
        }catch (JSONException e){}
            return "";
    }
}
