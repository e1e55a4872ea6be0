// Stand-in for the SDK's native scorer (library speech-eval-sdk, class JNIImpl), in plain Java with the
// members NativeEvalBridge calls. It keeps the native activation rule: the model and a session open only
// with an activation issued by the vendor's licence server, and that server (stand-in: always refusing)
// issues none, so initModel and start refuse (-40001) and data or stop without a session is a call-order error.
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.File;

public class JNIImpl {
    public static String getVersion() {
        return "stand-in";
    }

    /** Returns {"code","type","msg"}: -90 without the model files, else the activation refusal. */
    public String initModel(Context context, SpeechEval eval, String dataPath, String langValue, int sampleRate,
                            String authCode) {
        if (!new File(dataPath, "model/soe/" + langValue + "/version.txt").exists()) {
            return "{\"code\":-90,\"type\":\"model\",\"msg\":\"model files missing\"}";
        }
        return "{\"code\":-40001,\"type\":\"model\",\"msg\":\"no activation issued by the licence server\"}";
    }

    /** Opens a session only with a valid activation, which the licence server never issues. */
    public String start(SpeechEval eval, Context context, String authToken, String langValue, SpeechEval.Mode mode,
                        int looseness, int scale, int sampleRate, String refText, String ratio, boolean saveAudio,
                        StartListener listener) {
        return "{\"code\":-40001,\"msg\":\"no activation issued by the licence server\"}";
    }

    public String doSetData(SpeechEval eval, byte[] data, String langValue, int sampleRate, SpeechEval.Mode mode,
                            boolean saveAudio, SetDataListener listener) {
        listener.invokeOrderError();
        return "";
    }

    public void stop(SpeechEval eval, boolean saveAudio, String langValue, int sampleRate, StopListener listener) {
        listener.invokeOrderError();
    }

    public void doFinish(SpeechEval eval, String langValue, int sampleRate) {
    }

    public String getTaskId() {
        return "";
    }

    public interface StartListener {
        void onStart();
    }

    public interface SetDataListener {
        void audioTooLong();

        void invokeOrderError();

        void saveAudio(byte[] audio);
    }

    public interface StopListener {
        void stopSave();

        void stopSending();

        void invokeOrderError();

        void onResult(String result);
    }
}
