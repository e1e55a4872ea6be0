package speech.engine;

import com.syvinix.config.All;
import com.syvinix.config.ConfigEntity;
import com.syvinix.engine.RecordCallback;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordResult;
import com.syvinix.utils.CUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one evaluation engine of the process, built by initRecorder from the Dart config.
 */
public class EngineManager {

    private static final EngineManager INSTANCE = new EngineManager();

    private RecordEngine mEngine;
    /**
     * False while the engine is still initialising; getEngine holds its listeners until then.
     */
    private boolean mInitDone;
    private InitCallback mInitCallback;
    private final List<EngineInitListener> mWaiting = new ArrayList<>();

    public static EngineManager getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the engine the config names (online or offline) and initialises it; a previous engine
     * is destroyed. The listener hears the outcome of the initialisation.
     */
    public synchronized void initRecorder(EngineInitListener listener, ConfigEntity config) {
        if (mEngine != null) {
            mEngine.destroy();
        }
        All all = config.getWhichSDK().getAll();
        RecordEngineFactory.RecordEngineType type = all.getOnline()
                ? RecordEngineFactory.RecordEngineType.kSelrarelSound
                : RecordEngineFactory.RecordEngineType.kSelrarelSoundOffline;
        mInitDone = false;
        mWaiting.clear();
        mWaiting.add(listener);
        mInitCallback = new InitCallback(all);
        mEngine = RecordEngineFactory.createEngine(CUtils.getContext(), type, config, mInitCallback);
    }

    /**
     * Hands out the engine once its initialisation has ended, whatever its outcome: an engine that
     * did not get ready reports its own error when asked to start. Without an engine the listener
     * hears onInitFailed(null).
     */
    public void getEngine(EngineInitListener listener) {
        RecordEngine engine;
        synchronized (this) {
            if (mEngine != null && !mInitDone) {
                mWaiting.add(listener);
                return;
            }
            engine = mEngine;
        }
        if (engine == null) {
            listener.onInitFailed(null);
        } else {
            listener.onInitSuccess(engine);
        }
    }

    private void initEnded(InitCallback callback, boolean success) {
        List<EngineInitListener> waiting;
        RecordEngine engine;
        // Waits for initRecorder to store the engine, which may call back before its constructor
        // returns; a replaced engine's callback is ignored.
        synchronized (this) {
            if (mInitDone || callback != mInitCallback) {
                return;
            }
            mInitDone = true;
            waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
            engine = mEngine;
        }
        if (success) {
            engine.setConnectTimeout(callback.mAll.getConnectTimeout());
            engine.setResponseTimeout(callback.mAll.getResponseTimeout());
        }
        // The first listener is initRecorder's and hears the outcome; getEngine's get the engine.
        for (int i = 0; i < waiting.size(); i++) {
            if (i == 0 && !success) {
                waiting.get(i).onInitFailed(engine);
            } else {
                waiting.get(i).onInitSuccess(engine);
            }
        }
    }

    /**
     * The engine's callback until a caller sets its own: it ends the initialisation.
     */
    private class InitCallback implements RecordCallback {
        private final All mAll;

        InitCallback(All all) {
            mAll = all;
        }

        @Override
        public void onPrepared(RecordEngineFactory.RecordEngineType recordType, long streamId) {
            initEnded(this, true);
        }

        @Override
        public void onError(String s, int time, RecordEngineFactory.RecordEngineType overTimeType, int errorCode) {
            initEnded(this, false);
        }

        @Override
        public void onStartEvaluate(String text, boolean isPlaying) {
        }

        @Override
        public void onStartRecord() {
        }

        @Override
        public void onVolume(int volume) {
        }

        @Override
        public void onWarning(int warn_code, String type, String info) {
        }

        @Override
        public void onResult(RecordResult result, String s3Key, String cloudUrl, String localPath, int consumeTime) {
        }

        @Override
        public void onUploadFinished(RecordResult result, String temp_host, String temp_bucket, long temp_file, long postStartTime) {
        }

        @Override
        public void onStatistical_Skegn(String recordType, RecordResult recordResult) {
        }
    }
}
