// Example: does the uni-app app's part under Robolectric, whose ShadowAudioRecord stands in for
// the microphone and reads the raw PCM file given by -Dpcm. The README says how to run it.
package uts.sdk.modules.acesoAudiorecord

import java.io.FileInputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val pcm = FileInputStream(System.getProperty("pcm"))
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                maxOf(pcm.read(data, offset, size), 0)
        })
        startAudioRecordByJs(System.getProperty("rate", "16000").toInt())
        repeat(System.getProperty("seconds", "1").toInt() * 10) {
            Thread.sleep(100)
            getAudioFramesByJs().forEach(::println)
        }
        stopAudioRecordByJs()
        getAudioFramesByJs().forEach(::println)
    }
}
