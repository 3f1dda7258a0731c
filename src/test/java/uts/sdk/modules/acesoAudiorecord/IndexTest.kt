/*
 * Tests the recording functions under Robolectric by feeding a fake microphone through
 * ShadowAudioRecord and decoding the Base64 frames it returns. Each test except the refused-rate
 * one sets the source before it starts recording, and the @After method stops recording after
 * every test.
 */
package uts.sdk.modules.acesoAudiorecord

import android.media.AudioRecord
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    /**
     * Byte i holds i wrapped to a signed byte, so index 300 holds 44; a dropped or reordered chunk
     * breaks the array comparison.
     */
    private val pcm = ByteArray(5000) { it.toByte() }

    // The microphone gives pcm, then nothing; with fail, every read throws.
    private fun microphone(fail: Boolean = false) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var at = 0
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (fail) throw IllegalStateException("microphone")
            // Reads are clamped to the bytes left, so once all 5000 are served every read returns
            // 0.
            val n = minOf(size, pcm.size - at)
            pcm.copyInto(data, offset, at, at + n)
            at += n
            return n
        }
    })

    private fun takeFrames(): ByteArray {
        var bytes = ByteArray(0)
        val until = System.currentTimeMillis() + 5000
        // The 5-second limit turns a stalled recorder into a short array that fails the comparison
        // instead of a hang.
        while (bytes.size < pcm.size && System.currentTimeMillis() < until) {
            getAudioFramesByJs().forEach { bytes += Base64.decode(it, Base64.NO_WRAP) }
        }
        return bytes
    }

    @After
    fun stop() = stopAudioRecordByJs()

    @Test
    fun startRecordsTheMicrophoneOnce() {
        microphone()
        startAudioRecordByJs(16000)
        val thread = recordThread
        startAudioRecordByJs(16000)
        // A second start must reuse the running thread rather than open another.
        assertSame(thread, recordThread)
        assertArrayEquals(pcm, takeFrames())
    }

    @Test
    fun framesAreTakenOnce() {
        microphone()
        startAudioRecordByJs(16000)
        takeFrames()
        assertEquals(0, getAudioFramesByJs().size)
    }

    @Test
    fun stopEndsTheThreadAndReleasesTheRecorder() {
        microphone()
        startAudioRecordByJs(16000)
        val recorder = record!!
        val thread = recordThread!!
        stopAudioRecordByJs()
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.state)
    }

    @Test
    fun refusedRateStartsNothing() {
        // 1000 is a rate the test expects to be refused.
        startAudioRecordByJs(1000)
        assertFalse(isRecording)
        assertNull(record)
    }

    @Test
    fun failedReadEndsRecording() {
        microphone(fail = true)
        startAudioRecordByJs(16000)
        recordThread!!.join(5000)
        assertFalse(isRecording)
    }
}
