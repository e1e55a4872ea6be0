/*
 * Records 16 kHz, 16-bit microphone audio on one background thread into a .pcm file, then copies
 * that data behind a 44-byte WAV header to make a .wav file beside it. startRecord ends any
 * running session, sets isRecording and submits a worker that creates the AudioRecord, reads
 * buffers while isRecording holds, and afterwards either reports onCancel or converts to WAV and
 * reports onFinish through the JustRecordListener. stopRecord and cancelRecord end the loop by
 * clearing the volatile isRecording flag, then block on the worker's Future until it returns. A
 * listener must be added before recording, since the worker calls most of its methods through a
 * non-null assertion.
 */
package com.web.old.fly.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import speech.callback.JustRecordListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 语音音频录制工具
 */
class AudioRecordUtil private constructor() {

    /**录音参数 start **/
    private val mSampleRateInHz = 16000
    /**
     * The same value is passed to AudioRecord as its channel configuration and written into the
     * WAV header as the channel count.
     */
    private val mChannelConfig = 1
    private val mAudioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Computed once per instance; this one size is used for the AudioRecord buffer, the read
     * buffer and the copy buffer in pcmToWave.
     */
    private var mBufferSize =
        AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat) //Minimum buffer size

    /**录音参数 end **/

    /** 文件及返回结果 **/
    private var mWavFile: File? = null //输出的wav文件（最终wav序列化为文件）
    private var mPcmFile: File? = null
    private var mListener: JustRecordListener? = null

    /**
     * 线程池和线程使用停止时间记录（内部使用）
     */
    private var mExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var mFuture: Future<*>? = null

    private var curTime: Long = 0

    //录音总时长
    private var stopRecordTime: Long = 0
    /**
     * Wall-clock milliseconds, set by the worker around the read loop.
     */
    private var startRecordTime: Long = 0
    /**
     * Whole seconds from integer division, e.g. 301500 ms gives 301, which exceeds the 300 limit,
     * while 300999 ms gives 300 and passes.
     */
    private var recordLength: Long = 0 //单位为秒

    //是否取消录音
    @Volatile
    private var isCancel = false

    /** 录音对象 **/
    private var mRecord: AudioRecord? = null

    /** 录音标志：用于标识录音是否进行中或异常中止 **/
    @Volatile
    private var isRecording = false

    /**
     * 创建不存在的文件
     *
     * @param path     文件目录
     * @param fileName 文件名称
     * @return 创建后的文件
     */
    @Throws(IOException::class)
    private fun createFile(path: String, fileName: String): File {
        val baseDir = File(path)
        val audioFile = File(baseDir, fileName)
        if (!baseDir.exists()) {
            baseDir.mkdir()
        }

        // An existing file is reused as it is; the FileOutputStream opened on it later truncates
        // its contents.
        if (!audioFile.exists()) {
            audioFile.createNewFile()
        }
        return audioFile
    }

    /**
     * 把一个pcm文件转换成一个wav文件
     *
     * @param pcmFileFullName pcm文件名-完整路径
     * @param wavFileName     转换结果名（wav文件-完整路径）
     * @param fileName     音频文件名
     */
    @Throws(Exception::class)
    private fun pcmToWave(pcmFileFullName: String, wavFileName: String, fileName: String) {
        val bufferSize = mBufferSize

        val sampleRate = mSampleRateInHz.toLong()
        val channels = mChannelConfig
        // With 16000 Hz and the channel value 1, this gives 16 * 16000 * 1 / 8 = 32000 bytes per
        // second.
        val byteRate = 16 * sampleRate * channels / 8
        val data = ByteArray(bufferSize)

        val inputStream = FileInputStream(pcmFileFullName)
        val outputStream = FileOutputStream(wavFileName)

        val totalAudioLen = inputStream.channel.size() //音频文件的size（单位：byte bytes.len）

        // The RIFF size counts everything after its own 8 bytes, that is 44 - 8 = 36 header bytes
        // plus the audio, e.g. 64000 bytes of PCM give 64036.
        val totalDataLen = totalAudioLen + 36 //RIFF块大小：音频数据大小+36
        writeWaveFileHeader(
            outputStream, //用于将此对象写入（写序列化为文件）
            totalAudioLen, //音频文件大小：单位 byte：bytes.len
            totalDataLen, //RIFF块大小：单位 byte
            sampleRate, //每秒的采样点数目（单位Hz）
            channels, //通道数
            byteRate //每秒字节数
        )

        // The raw PCM bytes are appended unchanged after the header; the .pcm file itself stays on
        // disk.
        var readSize = inputStream.read(data)
        while (readSize != -1) {
            outputStream.write(data, 0, readSize) // 实际将音频对象（音频数据）写入文件并完成最终文件的生成（音频+头文件）
            readSize = inputStream.read(data)
        }
        inputStream.close()
        outputStream.close()

        // The reported length includes the 44-byte header, e.g. 64000 bytes of audio give 64044.
        mListener!!.onFinish(mWavFile!!.absolutePath, mWavFile!!.length(), fileName)
    }

    /**
     * 写入音频wav文件头文件 WAVE_HEAD
     *
     * @param out           写入对象
     * @param totalAudioLen 文件的大小
     * @param totalDataLen  音频数据大小+36
     * @param longSampleRate sampleRate
     * @param channels 通道数
     * @param byteRate 每秒字节数
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun writeWaveFileHeader( //WAVE_HEAD
        out: FileOutputStream, totalAudioLen: Long, totalDataLen: Long,
        longSampleRate: Long, channels: Int, byteRate: Long
    ) {
        // Each multi-byte field is written little-endian by shifting and masking, keeping only the
        // low 32 bits; e.g. 16000 (0x3E80) becomes bytes 0x80, 0x3E, 0, 0.
        val header = ByteArray(44)

        // RIFF/WAVE header
        header[0] = 'R'.code.toByte()
        header[1] = 'I'.code.toByte()
        header[2] = 'F'.code.toByte()
        header[3] = 'F'.code.toByte()
        header[4] = (totalDataLen and 0xff).toByte()
        header[5] = (totalDataLen shr 8 and 0xff).toByte()
        header[6] = (totalDataLen shr 16 and 0xff).toByte()
        header[7] = (totalDataLen shr 24 and 0xff).toByte()
        //WAVE
        header[8] = 'W'.code.toByte()
        header[9] = 'A'.code.toByte()
        header[10] = 'V'.code.toByte()
        header[11] = 'E'.code.toByte()
        // 'fmt ' chunk
        header[12] = 'f'.code.toByte()
        header[13] = 'm'.code.toByte()
        header[14] = 't'.code.toByte()
        header[15] = ' '.code.toByte()
        // 4 bytes: size of 'fmt ' chunk
        header[16] = 16
        header[17] = 0
        header[18] = 0
        header[19] = 0
        // format = 1
        header[20] = 1
        header[21] = 0
        header[22] = channels.toByte()
        header[23] = 0
        header[24] = (longSampleRate and 0xff).toByte()
        header[25] = (longSampleRate shr 8 and 0xff).toByte()
        header[26] = (longSampleRate shr 16 and 0xff).toByte()
        header[27] = (longSampleRate shr 24 and 0xff).toByte()
        header[28] = (byteRate and 0xff).toByte()
        header[29] = (byteRate shr 8 and 0xff).toByte()
        header[30] = (byteRate shr 16 and 0xff).toByte()
        header[31] = (byteRate shr 24 and 0xff).toByte()
        // block align
        header[32] = 2
        header[33] = 0
        // bits per sample
        header[34] = 16
        header[35] = 0
        //data
        header[36] = 'd'.code.toByte()
        header[37] = 'a'.code.toByte()
        header[38] = 't'.code.toByte()
        header[39] = 'a'.code.toByte()
        header[40] = (totalAudioLen and 0xff).toByte()
        header[41] = (totalAudioLen shr 8 and 0xff).toByte()
        header[42] = (totalAudioLen shr 16 and 0xff).toByte()
        header[43] = (totalAudioLen shr 24 and 0xff).toByte()

        out.write(header, 0, 44)
    }

    /**
     * 添加录音回调监听器
     *
     * @param callback
     */
    fun addRecordListener(callback: JustRecordListener) {
        mListener = callback
    }

    /**
     * 停止录音
     */
    @Synchronized
    fun stopRecord() {
        // The worker also clears isRecording when it fails or finishes, so a later call returns
        // here without touching mFuture.
        if (!isRecording) {
            return
        }
        isRecording = false
        if (mFuture != null) {
            try {
                // Blocks until the worker has finished, including WAV conversion and the onFinish
                // callback, so the files are complete when this returns.
                mFuture!!.get()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                mFuture = null
            }
        }
    }

    /**
     * 取消录音
     */
    @Synchronized
    fun cancelRecord() {
        if (!isRecording) {
            return
        }
        // The worker reads this after its loop ends and reports onCancel instead of converting to
        // WAV, so it is set before the loop is ended.
        isCancel = true
        isRecording = false
        // Waiting here means onCancel has already run on the worker thread when this method
        // returns.
        if (mFuture != null) {
            try {
                mFuture!!.get()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                mFuture = null
            }
        }
    }

    /**
     * 开始录音
     *
     * @param filePath 文件目录
     * @param fileName 文件名称
     */
    fun startRecord(filePath: String, fileName: String) {
        // Ends and waits for any previous session first; the single-thread executor would also run
        // the new task only after the old one.
        stopRecord()

        isRecording = true
        //是否取消用于客户端传递
        isCancel = false
        mFuture = mExecutorService.submit(Runnable {
            var fos: FileOutputStream? = null // 新建一个可以写入的文件对象
            try {
                //回收上次的资源
                releaseRecord()
                mRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    mSampleRateInHz, mChannelConfig,
                    mAudioFormat, mBufferSize
                ) //创建AudioRecode实例，设置录音参数

                if (mRecord!!.state == AudioRecord.STATE_UNINITIALIZED) {
                    Log.e("AudioRecordUtil", "AudioRecord初始化失败")
                    mListener!!.onError("录音初始化失败，请检查是否有占用麦克风的应用，关闭其后再重试")
                    // Returning still runs the finally block, which clears isRecording and
                    // releases the recorder; no files have been created yet.
                    return@Runnable
                }
                mPcmFile = createFile(filePath, "$fileName.pcm")
                mWavFile = createFile(filePath, "$fileName.wav")
                mRecord!!.startRecording() //开始录音
                startRecordTime = System.currentTimeMillis()

                // startRecording can leave the recorder stopped, for instance when another app
                // holds the microphone, so this path reports an error and skips the read loop.
                if (mRecord!!.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                    mListener!!.onError("录音意外终止，请检查是否有占用麦克风的应用，关闭其后再重试")
                    releaseRecord()
                    isRecording = false
                } else {
                    mListener!!.onStart(mWavFile!!.absolutePath, fileName)
                    val mByteBuffer = ByteArray(mBufferSize) //与音频帧大小对齐
                    fos = FileOutputStream(mPcmFile!!.absoluteFile) //将录音记录写入pcm文件
                    while (isRecording) {
                        //判断是否真正开始录音了
                        if (mRecord!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            break
                        }
                        val read = mRecord!!.read(mByteBuffer, 0, mByteBuffer.size)
                        // Zero or negative results from read are skipped and the loop keeps
                        // polling.
                        if (read > 0) fos.write(mByteBuffer, 0, read)
                    }
                    fos.close() //关闭输出流

                    //关闭输出流获取录音停止时间,用于计算录音时间
                    stopRecordTime = System.currentTimeMillis()
                    // On cancel the .pcm and .wav files are left in place and no conversion runs.
                    if (isCancel) {
                        if (mListener != null) {
                            mListener!!.onCancel(true, fileName)
                        }
                        isCancel = false
                    } else {
                        //录音时限（从开始录音到停止录音的时限设置）
                        recordLength = (stopRecordTime - startRecordTime) / 1000
                        Log.e("AudioRecordUtil", "recordLength=" + (stopRecordTime - startRecordTime))
                        // Sessions longer than 300 seconds are reported as errors and never
                        // converted to WAV.
                        if (recordLength > 300) {
                            mListener!!.onError("录音出现错误(录音未及时停止)，请重试")
                            return@Runnable
                        }
                        //将pcm格式转化成wav格式（写入wav头文件）
                        pcmToWave(mPcmFile!!.absolutePath, mWavFile!!.absolutePath, fileName)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including file creation or conversion failures, is reported
                // through onError with its text appended.
                e.printStackTrace()
                mListener!!.onError("录音出现错误，请重试" + "(异常:$e)")
            } finally {
                // Runs on every exit path, so isRecording is cleared and the recorder is released
                // even after an early return.
                isRecording = false //录音结束
                releaseRecord()
                fos?.close()
            }
        })
    }

    /**
     * 录音完成后可以调用获取最终的WAV文件
     *
     * @return 返回音频wav文件
     */
    val wavFile: File?
        get() = mWavFile

    /**
     * 释放录音引用（录音结束后执行）
     */
    fun releaseRecord() {
        // stop is called only when the recorder is not already stopped; with no recorder the safe
        // calls make this a no-op.
        if (mRecord != null && mRecord!!.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            // 已停止，无需再调用stop
        } else {
            mRecord?.stop()
        }
        mRecord?.release()
        mRecord = null
    }

    /**
     * Its INSTANCE is created on first access, and because the constructor is private every caller
     * shares this one instance and its executor.
     */
    object Holder {
        val INSTANCE = AudioRecordUtil()
    }

    companion object {
        //单例
        val instance: AudioRecordUtil
            get() = Holder.INSTANCE
    }
}
