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
     * False while the engine is still initialising; the listeners wait for the outcome until then.
     */
    private boolean mInitDone;
    private boolean mReady;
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
        mReady = false;
        mWaiting.clear();
        mWaiting.add(listener);
        mInitCallback = new InitCallback(all);
        mEngine = RecordEngineFactory.createEngine(CUtils.getContext(), type, config, mInitCallback);
    }

    /**
     * Hands out the engine if it got ready. Without an engine, or when its initialisation failed,
     * the listener hears onInitFailed; while it is still initialising, the listener waits for the
     * outcome.
     */
    public void getEngine(EngineInitListener listener) {
        RecordEngine engine;
        boolean ready;
        synchronized (this) {
            if (mEngine != null && !mInitDone) {
                mWaiting.add(listener);
                return;
            }
            engine = mEngine;
            ready = mReady;
        }
        if (ready) {
            listener.onInitSuccess(engine);
        } else {
            listener.onInitFailed(engine);
        }
    }

    private void initEnded(InitCallback callback, boolean success) {
        List<EngineInitListener> waiting;
        RecordEngine engine;
        // Waits for initRecorder to store the engine, which may call back before its constructor
        // returns; a replaced engine's callback and the reports after the first are ignored.
        synchronized (this) {
            if (mInitDone || callback != mInitCallback) {
                return;
            }
            mInitDone = true;
            mReady = success;
            waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
            engine = mEngine;
        }
        if (success) {
            engine.setConnectTimeout(callback.mAll.getConnectTimeout());
            engine.setResponseTimeout(callback.mAll.getResponseTimeout());
        }
        for (EngineInitListener listener : waiting) {
            if (success) {
                listener.onInitSuccess(engine);
            } else {
                listener.onInitFailed(engine);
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
        public void onPrepared(RecordEngineFactory.RecordEngineType engineType, long initTime) {
            initEnded(this, true);
        }

        @Override
        public void onError(String errorJson, int time, RecordEngineFactory.RecordEngineType engineType, int errorCode) {
            initEnded(this, false);
        }

        @Override
        public void onStartEvaluate(String recordFilePath, boolean vad) {
        }

        @Override
        public void onStartRecord() {
        }

        @Override
        public void onVolume(int volume) {
        }

        @Override
        public void onWarning(int engineFlag, String code, String message) {
        }

        @Override
        public void onResult(RecordResult result, String recordFilePath, String endReason, String localPath, int category) {
        }

        @Override
        public void onUploadFinished(RecordResult result, String localPath, String error, long size, long fileLength) {
        }

        @Override
        public void onStatistical_Skegn(String recordType, RecordResult recordResult) {
        }
    }
}
