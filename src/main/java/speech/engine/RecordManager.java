/*
 * Starts, stops and cancels microphone recordings on the shared AudioRecordUtil instance, with no
 * evaluation. startRecord registers a listener that forwards each recorder event to the caller's
 * JustRecordCallback, and only then starts the recorder.
 */
package speech.engine;

import com.syvinix.engine.JustRecordCallback;
import com.web.old.fly.record.AudioRecordUtil;

import speech.callback.JustRecordListener;

/**
 * Records the microphone to a WAV file through AudioRecordUtil, without evaluation.
 */
public class RecordManager {

    /**
     * This is the single instance for the process; it has no fields of its own, and all recording
     * state lives in AudioRecordUtil's instance.
     */
    private static final RecordManager INSTANCE = new RecordManager();

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * Records to path/name.wav. Without a path nothing starts: the plugin has already told Dart.
     */
    public void startRecord(String name, String path, JustRecordCallback callback) {
        // A null path returns before any listener is registered, so the callback hears nothing for
        // this call.
        if (path == null) {
            return;
        }
        // Each recorder event goes to the callback method of the same kind, with its arguments
        // unchanged.
        AudioRecordUtil.Companion.getInstance().addRecordListener(new JustRecordListener() {
            @Override
            public void onFinish(String desFilePath, long fileLength, String fileName) {
                callback.onFinishJustRecord(desFilePath, fileLength, fileName);
            }

            @Override
            public void onCancel(boolean cancelFlag, String fileName) {
                callback.onCancelJustRecord(cancelFlag, fileName);
            }

            @Override
            public void onStart(String desFilePath, String fileName) {
                callback.onStartJustRecord(desFilePath, fileName);
            }

            @Override
            public void onError(String error) {
                callback.onErrorJustRecord(error);
            }
        });
        // The recorder takes the directory first and the name second, the reverse of this method's
        // parameters.
        AudioRecordUtil.Companion.getInstance().startRecord(path, name);
    }

    /**
     * Returns once the WAV file is written.
     */
    public void stopRecord() {
        AudioRecordUtil.Companion.getInstance().stopRecord();
    }

    public void cancelRecord() {
        AudioRecordUtil.Companion.getInstance().cancelRecord();
    }
}
