package com.syvinix.engine;

/**
 * One evaluation result, sent to Dart as JSON.
 */
public class RecordResult {
    public String id;
    public double score;
    /**
     * The engine's result JSON as it came.
     */
    public String json;
    public String audioUrl;
    public String offlineResultPath;
}
