package speech.engine;

/**
 * Told whether an evaluation engine is there to use.
 */
public interface EngineInitListener {

    void onInitFailed(RecordEngine engine);

    void onInitSuccess(RecordEngine engine);
}
