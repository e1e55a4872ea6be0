/*
 * Bound service that plays one audio URL at a time on a single MediaPlayer and reports events
 * through a callback. A client binds, gets a PlayAudioBinder and calls setAudioPlayCallback before
 * play so that events are delivered. play prepares the source, starts a once-a-second progress
 * loop on ResourceManager's executor, and pause, moveOn and stop act on that same player.
 * Unbinding or destroying the service releases the player, after which the binder's playback calls
 * have no effect.
 */
package com.web.old.fly

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import com.web.old.fly.manager.ResourceManager
import com.syvinix.utils.CLogger
import java.util.concurrent.Future

class AudioPlayService : Service() {

    /**
     * Set by setAudioPlayCallback; every event is skipped while it is null.
     */
    private var mAudioPlayCallback: AudioPlayCallback? = null
    private var mMediaPLayer: MediaPlayer? = null
    /**
     * URL currently loaded in the player; an empty string makes the next play reset and prepare.
     */
    private var playUrl: String = ""
    private var totalDuration = 0
    /**
     * Handle to the running progress loop, cancelled when a new play begins.
     */
    private var progressTask: Future<*>? = null
    override fun onBind(intent: Intent): IBinder {
        CLogger.e(
            AudioPlayService::class.java.simpleName,
            "AudioPlayerService播放服务绑定成功"
        )
        return PlayAudioBinder()
    }

    override fun onCreate() {
        super.onCreate()
        mMediaPLayer = MediaPlayer()
        // playEnd is reported to the client on each completion.
        mMediaPLayer!!.setOnCompletionListener {
            mAudioPlayCallback?.playEnd()
            if (it.isLooping) {
                it.reset()
                it.start()
            }
        }
    }

    override fun onDestroy() {
        releaseService()
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        CLogger.e(AudioPlayService::class.java.simpleName, "AudioPlayerService播放服务解绑成功")
        releaseService()
        return super.onUnbind(intent)
    }

    /**
     * 释放服务
     */
    private fun releaseService() {
        // The null check lets both onUnbind and onDestroy call this; the second call finds no
        // player and only sets the field to null again.
        if (null != mMediaPLayer) {
            if (mMediaPLayer!!.isPlaying) mMediaPLayer!!.stop()
            mMediaPLayer!!.release()
        }
        mMediaPLayer = null
    }

    inner class PlayAudioBinder : Binder(), AudioPlayOperation {
        /**
         * position is the millisecond offset passed to seekTo: calling play again with the same
         * URL and 30000 skips preparing, seeks to 30 s and starts.
         */
        override fun play(url: String, isLoop: Boolean, position: Int) {
            try {
                mMediaPLayer?.let {
                    // The source is only reset and prepared when the URL changes (a stop or a
                    // failed play forgets it). Replaying the same URL just seeks and resumes, and
                    // keeps the earlier loop setting.
                    if (playUrl != url ) {
                        playUrl = url
                        it.reset()
                        it.setDataSource(url)
                        // prepare blocks the calling thread until the source is ready, so a remote
                        // URL holds the caller for the whole load.
                        it.prepare()
                        it.isLooping = isLoop
                    }
                    it.seekTo(position)
                    it.start()
                    totalDuration = it.duration
                    // Progress is reported about once a second on the shared executor. The loop
                    // ends once the player stops playing, whether by pause, stop or completion, or
                    // when a later play starts its own loop.
                    progressTask?.cancel(true)
                    progressTask = ResourceManager.getInstance().executors.submit {
                        while (it.isPlaying){
                            // Positions past the reported duration are not sent.
                            if (it.currentPosition <= it.duration){
                                mAudioPlayCallback?.playing(url,it.duration,it.currentPosition)
                            }
                            Thread.sleep(1000)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Clearing playUrl makes the next play, even of the same URL, reload the source
                // instead of only seeking.
                playUrl = ""
                mAudioPlayCallback?.playError(
                    mMediaPLayer?.currentPosition ?: -1,
                    e.message ?: "未知错误"
                )
            }
        }

        override val mediaPlayer: MediaPlayer?
            get() = mMediaPLayer

        override fun pause() {
            mMediaPLayer?.let {
                it.pause()
                // The progress loop ends once isPlaying turns false, so this callback carries the
                // last position after a pause.
                mAudioPlayCallback?.playPause(it.duration,it.currentPosition)
            }
        }

        override fun moveOn() {
            // Resumes without starting a new progress loop, so playing callbacks do not come back
            // until the next play.
            mMediaPLayer?.start()
        }

        override fun stop() {
            // A stopped MediaPlayer must be prepared again; clearing playUrl sends the next play
            // through reset, setDataSource and prepare.
            mMediaPLayer?.stop()
            playUrl = ""
        }

        override fun setAudioPlayCallback(callback: AudioPlayCallback) {
            mAudioPlayCallback = callback
        }

    }

    /**
     * Operations a client gets from the binder returned by onBind.
     */
    interface AudioPlayOperation {
        fun play(url: String, isLoop: Boolean, position: Int)
        val mediaPlayer: MediaPlayer?
        fun pause()
        fun moveOn()
        fun stop()
        fun setAudioPlayCallback(callback: AudioPlayCallback)
    }

    /**
     * playing is called on the executor thread, not the main thread, so a client must post any UI
     * work it does there.
     */
    interface AudioPlayCallback {
        fun playEnd()
        fun playing(url: String, mediaDuration: Int, mediaPosition: Int)
        fun playPause(mediaDuration: Int, mediaPosition: Int)
        fun playError(mediaPosition: Int, msg: String)
    }
}
