/*
 * Records up to 60 seconds of 16 kHz mono 16-bit PCM on a background thread, wraps it in a WAV
 * header and sends it to SpeechReader.transcribe with the session key. Recording state, text
 * results and errors are reported back on the main looper through the three callbacks. stop ends
 * capture and goes on to transcription, while cancel ends capture and produces no callback. The
 * active flag prevents a second capture thread while one is running, and it is cleared on every
 * exit path.
 */
package com.zalbetro.tv

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

object VoiceCapture {
    private const val RATE = 16000
    private const val MAX_SECONDS = 60
    /**
     * 16,000 samples × 2 bytes × 60 s gives 1,920,000 bytes.
     */
    private const val MAX_BYTES = RATE * 2 * MAX_SECONDS

    /**
     * Audio sources are tried in order, and the first AudioRecord that reaches STATE_INITIALIZED
     * is returned.
     */
    fun recorder(): AudioRecord? {
        val sources = listOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT
        )
        for (source in sources) {
            val min = try {
                AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            } catch (_: Exception) {
                -1
            }
            // The minimum buffer size does not depend on the source, so if it fails here, no later
            // source can succeed.
            if (min <= 0) return null
            val record = try {
                AudioRecord(
                    source,
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(min * 2, RATE / 5 * 2)
                )
            } catch (_: Exception) {
                null
            }
            if (record?.state == AudioRecord.STATE_INITIALIZED) return record
            // A record that failed to initialise is released before the next source is tried.
            try { record?.release() } catch (_: Exception) {}
        }
        return null
    }

    class Session(
        private val key: String,
        private val onState: (String) -> Unit,
        private val onResult: (String) -> Unit,
        private val onError: (String) -> Unit
    ) {
        private val main = Handler(Looper.getMainLooper())
        private var record: AudioRecord? = null
        private var thread: Thread? = null
        /**
         * These flags are written by the caller's thread and read in the capture loop, so they are
         * volatile.
         */
        @Volatile private var running = false
        @Volatile private var cancelled = false
        @Volatile var active = false
            private set

        fun start(): Boolean {
            // Calling start again during a capture reports success without opening a second
            // recorder.
            if (active) return true
            val rec = recorder() ?: return false
            record = rec
            running = true
            cancelled = false
            active = true
            thread = Thread {
                val audio = ByteArrayOutputStream()
                try {
                    rec.startRecording()
                    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        fail("麦克风没能打开")
                        return@Thread
                    }
                    main.post { onState("recording") }
                    val buffer = ByteArray(RATE / 5 * 2)
                    // Each read asks for 6,400 bytes. The loop ends on stop or cancel, at the 60 s
                    // cap, or when read returns a negative error code.
                    while (running && audio.size() < MAX_BYTES) {
                        val read = rec.read(buffer, 0, buffer.size)
                        if (read > 0) audio.write(buffer, 0, read) else if (read < 0) break
                    }
                } catch (error: Exception) {
                    fail("录音失败：" + error.javaClass.simpleName)
                    return@Thread
                } finally {
                    // The recorder is stopped and released on every path, including early returns
                    // and failures.
                    try { rec.stop() } catch (_: Exception) {}
                    try { rec.release() } catch (_: Exception) {}
                    record = null
                }
                // A cancelled capture ends quietly, with no state, result or error callback.
                if (cancelled) {
                    active = false
                    return@Thread
                }
                val pcm = audio.toByteArray()
                // Less than a quarter second of 16-bit mono audio
                if (pcm.size < RATE / 4 * 2) {
                    fail("没听到声音，请按一下再说")
                    return@Thread
                }
                main.post { onState("checking") }
                try {
                    val text = SpeechReader.transcribe(key, wav(pcm))
                    // active is cleared before the result is posted, so the result callback can
                    // start a new session.
                    active = false
                    main.post { if (!cancelled) onResult(text) }
                } catch (error: Exception) {
                    // The message is cut to 120 characters before it is shown.
                    fail((error.message ?: error.javaClass.simpleName).take(120))
                }
            }
            thread?.isDaemon = true
            thread?.start()
            return true
        }

        fun stop() { running = false }

        fun cancel() {
            cancelled = true
            running = false
            // The recorder is also stopped directly, so a blocked read can return without waiting
            // for the loop to check running.
            try { record?.stop() } catch (_: Exception) {}
        }

        private fun fail(message: String) {
            active = false
            main.post { if (!cancelled) onError(message) }
        }
    }

    // Wraps 16-bit mono PCM in a RIFF/WAVE header
    fun wav(pcm: ByteArray, rate: Int = RATE): ByteArray {
        // The header is always 44 bytes, and every field is written little-endian.
        val out = ByteArrayOutputStream(pcm.size + 44)
        fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        fun int(v: Int) { out.write(v and 255); out.write(v ushr 8 and 255); out.write(v ushr 16 and 255); out.write(v ushr 24 and 255) }
        fun short(v: Int) { out.write(v and 255); out.write(v ushr 8 and 255) }

        text("RIFF")
        // The RIFF size counts everything after its own field. For one second of audio, that is 36
        // + 32,000 = 32,036, and the file totals 32,044 bytes.
        int(36 + pcm.size)
        text("WAVE")
        text("fmt ")
        int(16)
        // Format 1 means PCM, followed by 1 channel.
        short(1)
        short(1)
        int(rate)
        // The byte rate is rate × 2 for 16-bit mono (32,000 at 16 kHz), and each sample frame is 2
        // bytes.
        int(rate * 2)
        short(2)
        short(16)
        text("data")
        int(pcm.size)
        out.write(pcm)
        return out.toByteArray()
    }
}
