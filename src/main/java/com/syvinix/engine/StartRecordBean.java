package com.syvinix.engine;

import java.util.List;

/**
 * What Dart sends as record_bean to evaluate a recorded file.
 */
public class StartRecordBean {
    public boolean isMultiAnswer;
    public List<String> text;
    public List<String> keyWords;
    public List<String> unKeyWords;
    /**
     * The audio file to score.
     */
    public String path;
    public String recordType;
}
