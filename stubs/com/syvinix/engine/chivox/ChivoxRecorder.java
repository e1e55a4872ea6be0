// Stand-in for the vendor's recorder (ChivoxRecorder, served by no registry): the engines never create one, so only the members they call, and it records nothing.
package com.syvinix.engine.chivox;

import com.selrarel.speech_eval_sdk.SpeechEval;

/** A recorder that feeds the evaluator; this stand-in has no microphone to offer. */
public class ChivoxRecorder {

    public interface Callback {
        void onData(byte[] data, int size);

        void onError(String message);

        void onStarted();

        void onStopped();
    }

    public boolean isRunning() {
        return false;
    }

    public void stop() {
    }

    /** Reports at once that it cannot record. */
    public void start(SpeechEval eval, String phonetic, Callback callback) {
        callback.onError("ChivoxRecorder is not available");
    }
}
