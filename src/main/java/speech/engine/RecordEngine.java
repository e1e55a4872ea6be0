package speech.engine;

import com.syvinix.engine.RecordCallback;

import java.util.List;

/**
 * An evaluation engine as the plugin and EngineManager use it.
 */
public interface RecordEngine {

    boolean isVadEnabled();

    void setVadEnabled(boolean vad);

    /**
     * Null removes the callback, so the engine reports nothing more.
     */
    void setRecordCallback(RecordCallback callback);

    /**
     * Scores the recorded audio file at audioPath against texts, keyWords and unKeyWords.
     */
    void startRecord(boolean isMultiAnswer, List<String> texts, List<String> keyWords, List<String> unKeyWords,
                     String audioPath, int type, float adjust, float scale);

    void setConnectTimeout(long timeout);

    void setResponseTimeout(long timeout);

    void destroy();
}
