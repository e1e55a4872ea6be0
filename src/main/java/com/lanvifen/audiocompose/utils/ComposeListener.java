/*
 * Callback through which audio composition reports its output path or its failure.
 */
package com.lanvifen.audiocompose.utils;

/**
 * 音频合成接口回调
 */

public interface ComposeListener {

  public void composeFinish(String composedPath);

  public void composeFailure();

}
