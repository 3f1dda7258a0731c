/*
 * Records mono 16-bit PCM from the microphone on a background thread, Base64-encodes each chunk
 * read and queues the strings in the shared frameBuffer. startAudioRecord builds the recorder and
 * starts the thread, getAudioFrames drains the queue, and stopAudioRecord clears isRecording so
 * the read loop ends, then releases the recorder.
 */
package uts.sdk.modules.acesoAudiorecord

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

/**
  安卓：录音并输出 base64 音频帧
 */

@Volatile var isRecording = false
var record: AudioRecord? = null
var recordThread: Thread? = null
var frameBuffer = UTSArray<String>()
val frameLock = Any()

// channelConfig:AudioFormat.CHANNEL_IN_MONO, audioFormat:AudioFormat.ENCODING_PCM_16BIT
fun startAudioRecord(sampleRate: Number) {
    // A second start while recording is ignored, so at most one recorder and read thread are
    // started.
    if (isRecording) return
    frameBuffer = UTSArray<String>()
	// 参数
	val audioSource = MediaRecorder.AudioSource.MIC
	// 采样频率，44100是目前的标准，但是某些设备仍然支持22050，16000
	val sampleRate_ = sampleRate.toInt()
	// 音频通道,MONO单声道,STEREO立体声
	val channelConfig = AudioFormat.CHANNEL_IN_MONO
	// 音频格式
	val audioFormat = AudioFormat.ENCODING_PCM_16BIT
	// 获取缓冲区大小
	var bufferSize = AudioRecord.getMinBufferSize(sampleRate_, channelConfig, audioFormat)
	// 3200 bytes matches the read chunk; at 16000 Hz mono 16-bit that is 16000 × 2 × 0.1 = 3200,
	// or 100 ms of audio.
	if(bufferSize < 3200){
		bufferSize = 3200
	}
	try {
	    record = AudioRecord(audioSource, sampleRate_, channelConfig, audioFormat, bufferSize)
	    // On failed initialization this returns with isRecording still false, so no thread starts.
	    if (record?.state != AudioRecord.STATE_INITIALIZED) {
	    	return
	    }
	    record?.startRecording()
	    isRecording = true
	    recordThread = Thread {
         	val bufferRead = ByteArray(3200)
         	while (isRecording) {
         	    try{
         	        val readSize = record?.read(bufferRead, 0, bufferRead.size)
         	        if (readSize != null && readSize > 0) {
         	            // Only the readSize bytes actually filled are encoded, and NO_WRAP keeps
         	            // each frame a single line.
         	            val base64 = Base64.encodeToString(
         	            bufferRead.copyOfRange(0, readSize),
         	            Base64.NO_WRAP)
         	            if(base64.length > 0){
         	                synchronized(frameLock) { frameBuffer.push(base64) }
         	            }
         	        }
         	    }catch(e:Exception){
         	        // Any read exception stops the loop and marks recording as stopped.
         	        isRecording = false
         	        return@Thread
         	    }
         	}
         }
         recordThread?.start()
	} catch (e: Throwable) {
	    return
	}
}

// 停止录音
fun stopAudioRecord() {
    // The read loop checks this flag before each read and exits once it is false.
    isRecording = false
    recordThread?.join()
    if(record != null){
        try{
            record?.stop()
            record?.release()  // 释放资源
        }catch(e:Throwable){
            console.error(e)
        }
        record = null
    }
}

// 取出已缓存的音频帧并清空缓存
fun getAudioFrames(): UTSArray<String> {
    // Copies the queued frames, then starts an empty buffer, so each frame is returned by at most
    // one call.
    synchronized(frameLock) {
        val slice = frameBuffer.slice(0)
        frameBuffer = UTSArray<String>()
        return slice
    }
}

/**
 * These JS-facing functions only forward to the functions above.
 */
fun startAudioRecordByJs(sampleRate:Number) {
    startAudioRecord(sampleRate)
}

fun stopAudioRecordByJs() {
    stopAudioRecord()
}

fun getAudioFramesByJs(): UTSArray<String> {
    return getAudioFrames()
}
