/*
 * Tests SpeechReader and voice answers. Without a cloud voice, reading aloud goes to the system
 * TextToSpeech in the given language. Once cloud() saves an endpoint and key for the rule's
 * server, each read leaves a file in cacheDir/speech, and only the 40 newest are kept. For a voice
 * answer, the system recognizer is used when no cloud voice is set. With one set, the recorded
 * audio is sent to the server, and the transcribed text fills the answer field.
 */
package com.zalbetro.tv

import android.Manifest
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.widget.EditText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /**
     * The rule runs a server at standIn.base, started with the key sk-voice, which the requests
     * below send as their Bearer token.
     */
    @get:Rule val standIn = StandInRule("--key", "sk-voice")

    private fun cloud(key: String = "sk-voice") =
        SpeechReader.save(DeviceRuntime.store, JSONObject().put("endpoint", "${standIn.base}/v1").put("apiKey", key))

    @Test
    fun readAloudSpeaksThroughTheSystemEngineAndTheCloudVoiceKeepsItsNewestFiles() {
        TestApp.start()
        val notices = ArrayList<String>()
        SpeechReader.read(TestApp.app, "七加八等于十五", "zh-CN") { notices.add(it.getString("event")) }
        ShadowLooper.idleMainLooper()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init success is delivered by hand, and only then is the text spoken in zh-CN.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("七加八等于十五", tts.lastSpokenText)
        assertEquals("zh-CN", tts.currentLanguage.toLanguageTag())

        cloud()
        val cache = File(TestApp.app.cacheDir, "speech")
        // Each pass waits until the file count exceeds min(i, 39), then backdates the first file
        // name in sorted order by 100 s × (41 − i), so pass 0 goes 4100 s back and pass 40 only
        // 100 s. Once 40 files exist the count cannot grow, so the wait is capped at more than 39.
        repeat(41) { i ->
            SpeechReader.read(TestApp.app, "第 $i 句", "") {}
            repeat(100) { if ((cache.listFiles()?.size ?: 0) > minOf(i, 39)) return@repeat; Thread.sleep(50) }
            File(cache, cache.list()!!.sorted().first()).setLastModified(System.currentTimeMillis() - 100_000L * (41 - i))
        }
        // A short pause lets pruning finish before the count is checked: 41 reads leave 40 files.
        Thread.sleep(300)
        assertEquals(40, cache.listFiles()!!.size)
    }

    @Test
    fun aVoiceAnswerIsTranscribedByTheServiceIntoTheFieldOrFallsBackToTheSystemRecognizer() {
        TestApp.start()
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val input = Robolectric.buildActivity(AnswerInputActivity::class.java).setup().get()
        input.click("语音输入")
        // Without a cloud voice, the button starts the system speech recognizer.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(input).nextStartedActivity.action)

        cloud()
        val speech = URL("${standIn.base}/v1/audio/speech").openConnection() as HttpURLConnection
        speech.requestMethod = "POST"; speech.doOutput = true
        speech.setRequestProperty("Authorization", "Bearer sk-voice")
        speech.outputStream.use { it.write(JSONObject().put("input", "答案是十五").put("response_format", "wav").toString().toByteArray()) }
        // The server's speech route returns a WAV of the expected answer, and the bytes after its
        // 44-byte header serve as the recorded PCM.
        val pcm = speech.inputStream.use { it.readBytes() }.copyOfRange(44, Int.MAX_VALUE.coerceAtMost(speech.contentLength))
        var offset = 0
        // The record source feeds that PCM in chunks; once it runs out, it waits 20 ms and returns
        // zero-filled buffers.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, start: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, pcm.size - offset)
                if (n <= 0) { Thread.sleep(20); java.util.Arrays.fill(data, start, start + size, 0); return size }
                System.arraycopy(pcm, offset, data, start, n); offset += n; return n
            }
        })
        val voice = Robolectric.buildActivity(AnswerInputActivity::class.java).setup().get()
        voice.click("语音输入")
        // Waits up to 200 × 20 ms for all of the PCM to be read before stopping.
        repeat(200) { if (offset >= pcm.size) return@repeat; Thread.sleep(20) }
        ShadowLooper.idleMainLooper()
        voice.click("停止并识别")
        // Polls up to 200 times, 50 ms apart, for the transcribed text to appear in the field.
        repeat(200) { ShadowLooper.idleMainLooper(); if (voice.views<EditText>().single().text.isNotEmpty()) return@repeat; Thread.sleep(50) }
        assertEquals("答案是十五", voice.views<EditText>().single().text.toString())
        // Clearing the source keeps later tests from reading this audio.
        ShadowAudioRecord.clearSource()
    }
}
