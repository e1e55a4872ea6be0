/*
 * Composes audio by passing fragments, a background track path and an output path to
 * SoundFileConcatUtils.concat. It then reports the boolean result either to a ComposeListener or
 * as a FLAG_COMPOSE Message on a Handler. One shared instance is created eagerly when the class
 * loads. Both compose methods block the calling thread until concat returns.
 */
package com.lanvifen.audiocompose.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvifen.audiocompose.decoder.AudioFragment;
import com.lanvifen.audiocompose.decoder.SoundFileConcatUtils;

import java.util.List;

/**
 * Description: 音频合成
 */
public class ComposeUtil {

    private static final String TAG = "ComposeUtil";
    /**
     * Used as Message.what for the compose result sent at the end of the Handler overload.
     */
    public static final int FLAG_COMPOSE = 1001;    //合成
    public static final int FLAG_SHARE = 1002;  //分享

    private static ComposeUtil mInstance = new ComposeUtil();

    private ComposeUtil() {
    }

    /**
     * 功能：获得单例对象
     */
    public static ComposeUtil getInstance() {
        if (null == mInstance) {
            mInstance = new ComposeUtil();
        }
        return mInstance;
    }

    /**
     * 功能：获合成音频
     */
    public void ComposeAudio(boolean noBgm,List<AudioFragment> list, String bgmPath, String composeTempfile, ComposeListener listener) {
        // Runs synchronously, so the listener fires before this returns, and it gets
        // composeTempfile, the composed file.
        boolean res = SoundFileConcatUtils.concat(noBgm,list, bgmPath, composeTempfile);
        if (res) {
            listener.composeFinish(composeTempfile);
        } else {
            listener.composeFailure();
        }
    }

    /**
     * 功能：获合成音频
     */
    public void ComposeAudio(Context mContext, List<AudioFragment> mAudioFragments, String songPath, String composeTempfile, long time, boolean isShare, Handler mHandler) {

        long start = System.currentTimeMillis();

        // noBgm is fixed to false here, unlike the listener overload, where the caller chooses it.
        boolean res = SoundFileConcatUtils.concat(false,mAudioFragments, songPath, composeTempfile);

        long end = System.currentTimeMillis();

        // Logs elapsed whole seconds; the integer division truncates, so 2999 ms logs 0 and 3100
        // ms logs 3.
        Log.e(TAG, "ComposeVideo——>" + "Duration=" + ((end - start) / 1000));

        // When sharing, the result is only logged and no message reaches mHandler.
        if (isShare) return;

        Message msg = new Message();
        // obj holds the autoboxed Boolean result of concat.
        msg.obj = res;
        msg.what = FLAG_COMPOSE;
        // The message is handled on the Handler's own looper thread, so the receiver may run after
        // this method has returned.
        mHandler.sendMessage(msg);
    }

}
