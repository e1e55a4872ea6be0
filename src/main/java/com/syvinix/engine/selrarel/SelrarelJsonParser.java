package com.syvinix.engine.selrarel;

import com.selrarel.speech_eval_sdk.SpeechEval;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Turns the SDK's results and errors into the engine layer's, and the plugin's question types into
 * the SDK's modes.
 */
class SelrarelJsonParser {

    /**
     * The result's taskId becomes the id and its overall score the score; offline results may nest
     * the fields under "result".
     */
    static RecordResult parse(boolean online, String json, int type, List<String> sentences, RecordEngineFactory.RecordEngineType engineType) {
        RecordResult result = new RecordResult();
        result.json = json;
        try {
            JSONObject r = new JSONObject(json);
            if (!online && r.has("result")) {
                r = r.getJSONObject("result");
            }
            result.id = r.optString("taskId", null);
            result.score = r.optDouble("overall", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The caller's adjust (1 is normal) to the SDK's looseness 0..9, where 4 is normal.
     */
    static int convertScoreAdjust(float adjust) {
        return Math.max(0, Math.min(9, Math.round(adjust * 4)));
    }

    /**
     * Types with one text: 0 sentence, 1 paragraph, 2 word, 8 letter.
     */
    static SpeechEval.Mode getSimpleMode(int category) {
        switch (category) {
            case 1:
                return SpeechEval.Mode.CHAPTER;
            case 2:
            case 8:
                return SpeechEval.Mode.WORD;
            default:
                return SpeechEval.Mode.SENTENCE;
        }
    }

    /**
     * Types with several answers: 5 answers with keywords, 6 retelling, 7 talking about a picture.
     */
    static SpeechEval.Mode getOpenMode(int category) {
        switch (category) {
            case 6:
                return SpeechEval.Mode.RETELL;
            case 7:
                return SpeechEval.Mode.TOPIC;
            default:
                return SpeechEval.Mode.QA;
        }
    }

    /**
     * The error as JSON: {"engine": flag, "errId": code, "error": message}.
     */
    static String standardErr(int engineFlag, int errCode, String msg) {
        JSONObject err = new JSONObject();
        try {
            err.put("engine", engineFlag);
            err.put("errId", errCode);
            err.put("error", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return err.toString();
    }
}
