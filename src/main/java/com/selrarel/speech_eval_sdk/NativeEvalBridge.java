/*
 * Forwards speech-evaluation calls to a JNIImpl instance, converting each LangType to its integer
 * value first, and builds the final result JSON. buildEvalJson takes the native result's "result"
 * object and attaches connection and request parameters, the current task id and a timestamp in
 * seconds, then writes the ratio as a fixed three-decimal number.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeEvalBridge {
    /**
     * Created once per bridge; every forwarded call, including getTaskId used by buildEvalJson,
     * goes through this same instance.
     */
    public final JNIImpl jni;

    public NativeEvalBridge(){
        jni = new JNIImpl();
    }

    public String initModel(SpeechEval evalInstance, Context context, String dataPath, SpeechEval.LangType langType,
                            int langScale, String appId) {
        return jni.initModel(context, evalInstance, dataPath, langType.getValue(), langScale, appId);
    }

    public String start(SpeechEval evalInstance, Context context, String recPath, SpeechEval.LangType langType,
                        SpeechEval.Mode mode, int sampleRate, int looseness, int langScale, String appId,
                        String text, boolean recordSave, JNIImpl.StartListener listener) {

        return jni.start(evalInstance, context, recPath, langType.getValue(), mode, sampleRate, looseness, langScale, appId,
                text, recordSave, listener);
    }

    public String setData(SpeechEval evalInstance, byte[] data, SpeechEval.LangType langType
            , int sampleRate, SpeechEval.Mode mode, boolean saveAudio, JNIImpl.SetDataListener listener) {

        return jni.doSetData(evalInstance, data, langType.getValue(), sampleRate, mode, saveAudio, listener);
    }

    public void finish(SpeechEval evalInstance, SpeechEval.LangType langType, int sampleRate) {
        jni.doFinish(evalInstance, langType.getValue(), sampleRate);

    }

    public String getTaskId() {
        return jni.getTaskId();
    }

    public void stop(SpeechEval evalInstance, boolean saveAudio, SpeechEval.LangType langType, int sampleRate, JNIImpl.StopListener listener) {
        jni.stop(evalInstance, saveAudio, langType.getValue(), sampleRate, listener);
    }

    /**
     * On any JSONException, including a missing or non-object "result" key, the stack trace is
     * printed and originalJson is returned unchanged.
     */
    public String buildEvalJson(Context context, String originalJson, SpeechEval.Params params, String appId) {
        JSONObject resultObj;
        try {
            JSONObject json = new JSONObject(originalJson );
            resultObj = json.getJSONObject("result");
            JSONObject paramsObj = new JSONObject();

            JSONObject connection = new JSONObject();
            connection.put("sdk", "android");
            connection.put("version", "1.2.2.10");
            connection.put("online", false);
            connection.put("core", JNIImpl.getVersion());
            connection.put("appId", appId);
            connection.put("userId", params.getUserId());
            connection.put("deviceId", SpeechEvalAuth.getAndroidId(context));
            paramsObj.put("connection", connection);

            JSONObject request = new JSONObject();
            request.put("mode", params.getMode());
            request.put("langType", params.getLangType());
            request.put("sampleRate", params.getSampleRate());
            request.put("looseness", params.getLooseness());
            request.put("scale", params.getScale());
            // placeholder, replaced below by the formatted number
            request.put("ratio", "");
            request.put("refText", params.getRefText());
            request.put("connectTimeout", params.getConnectTimeout());
            request.put("responseTimeout", params.getResponseTimeout());
            paramsObj.put("request", request);

            resultObj.put("params", paramsObj);
            // The task id is read from the native layer when this method runs, not taken from
            // originalJson.
            resultObj.put("taskId", getTaskId());
            // Whole seconds since the epoch, truncated by integer division of the millisecond
            // clock.
            resultObj.put("timestamp", System.currentTimeMillis() / 1000);
            resultObj.put("audioUrl", "");

            // Locale.US symbols keep the decimal separator a dot, so the number stays valid JSON
            // on devices with comma locales.
            DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
            // The 0.0001 nudge lifts values that sit on a rounding boundary: 0.1235 becomes 0.1236
            // and formats as "0.124", while 0.5 becomes "0.500".
            String ratiostr = df.format(params.getRatio()+0.0001);
            // JSONObject.toString writes no spaces, so the placeholder appears exactly as
            // "ratio":"" and is swapped for the bare number, e.g. "ratio":0.500.
            return resultObj.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":"+ratiostr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return originalJson;
    }
}
