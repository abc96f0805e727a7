/*
 * Reads text aloud and transcribes recorded answers, using either the system TextToSpeech engine
 * or a configured cloud endpoint whose settings live in the store under speech_settings. read and
 * playAudio first stop any current output, then hand the work to the main looper. Cloud audio is
 * fetched on a daemon thread, cached by a hash of its inputs and played through a MediaPlayer.
 * Every start, end or failure passes through notify, which updates the flags that status reports
 * and then calls the caller's notice callback.
 */
package com.zalbetro.tv

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * 朗读与语音识别：系统 TextToSpeech，或家长配置的云端语音（OpenAI 兼容的 audio/speech 与
 * audio/transcriptions 接口）；云端音频缓存在磁盘，超出上限时先删最旧的。
 */
object SpeechReader {
    /**
     * This many cached audio files are kept after each new fetch.
     */
    private const val CACHE_FILES = 40
    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var player: MediaPlayer? = null
    @Volatile private var speaking = false
    @Volatile private var lastError = ""
    /**
     * Records which path the latest read or playAudio took (system, cloud or audio); status
     * reports it.
     */
    private var engine = "system"

    /**
     * If the stored value is not valid JSON, an empty object is used, so the defaults tts-1 and
     * alloy apply. The key itself is returned only with includeKey; otherwise only hasKey shows
     * whether one is set.
     */
    fun settings(store: LocalStore, includeKey: Boolean = false): JSONObject {
        val saved = runCatching { JSONObject(store.get("speech_settings", "{}")) }.getOrDefault(JSONObject())
        val out = JSONObject().put("endpoint", saved.optString("endpoint")).put("model", saved.optString("model", "tts-1"))
            .put("voice", saved.optString("voice", "alloy")).put("hasKey", saved.optString("apiKey").isNotEmpty())
        if (includeKey) out.put("apiKey", saved.optString("apiKey"))
        return out
    }

    /** A blank endpoint turns the cloud voice off; the endpoint passes the same checks as grading's. */
    fun save(store: LocalStore, input: JSONObject): JSONObject {
        val current = settings(store, true)
        // Only keys present in the input change. A blank apiKey keeps the stored key, and clearKey
        // wins over a new key because it is applied last.
        for (key in listOf("endpoint", "model", "voice")) if (input.has(key)) current.put(key, input.getString(key).trim())
        if (input.optString("apiKey").isNotBlank()) current.put("apiKey", input.getString("apiKey").trim())
        if (input.optBoolean("clearKey")) current.put("apiKey", "")
        // The result of chatUrl is unused. If it throws on the endpoint, nothing is saved.
        if (current.optString("endpoint").isNotEmpty()) GradingService.chatUrl(current.getString("endpoint"))
        // hasKey is output only, so it is removed before storing.
        current.remove("hasKey")
        store.set("speech_settings", current.toString())
        return settings(store)
    }

    /**
     * Trailing slashes are dropped, so an endpoint ending in v1/ becomes v1 before /audio/speech
     * is added.
     */
    private fun base(store: LocalStore) = settings(store, true).optString("endpoint").trimEnd('/')

    /** The configured speech service's key; empty when none is set, so the system recognizer is used. */
    fun recognizeKey(store: LocalStore): String =
        settings(store, true).let { if (it.optString("endpoint").isEmpty()) "" else it.optString("apiKey") }

    fun status(): JSONObject = JSONObject().put("speaking", speaking).put("engine", engine).put("ready", ttsReady).put("lastError", lastError)

    /**
     * Any event other than start clears the speaking flag, and only error events replace
     * lastError.
     */
    private fun notify(notice: (JSONObject) -> Unit, event: String, message: String = "") {
        if (event == "error") lastError = message
        speaking = event == "start"
        notice(JSONObject().put("event", event).put("engine", engine).put("message", message))
    }

    fun read(context: Context, text: String, language: String, notice: (JSONObject) -> Unit) {
        stop()
        // If reading the store throws, there are no cloud settings, and the system engine is used.
        val store = runCatching { DeviceRuntime.store }.getOrNull()
        val cloud = store?.let { settings(it, true) }?.takeIf { it.optString("endpoint").isNotEmpty() }
        if (cloud != null) {
            engine = "cloud"
            // Network and file work stay off the main thread; only playback is posted back to it.
            Thread {
                try {
                    val file = cached(context, store, cloud, text)
                    main.post { play(file.absolutePath, notice) }
                } catch (error: Exception) {
                    // This failure is reported from the background thread, not from the main one.
                    notify(notice, "error", error.message ?: "朗读失败")
                }
            }.apply { isDaemon = true }.start()
            return
        }
        engine = "system"
        main.post { speakSystem(context.applicationContext, text, language, notice) }
    }

    private fun speakSystem(context: Context, text: String, language: String, notice: (JSONObject) -> Unit) {
        // The language is set right before each utterance. QUEUE_FLUSH drops anything still
        // queued.
        val say = {
            tts?.language = Locale.forLanguageTag(normalizeLanguageTag(language))
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
        }
        // The listener is replaced on each call, so progress goes to the newest notice callback.
        tts?.setOnUtteranceProgressListener(listener(notice))
        if (tts != null && ttsReady) { say(); return }
        // Initialization is asynchronous, so speaking waits for this callback. A failed init
        // leaves ttsReady false, so the next call builds a new engine.
        tts = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (!ttsReady) { notify(notice, "error", "系统语音引擎不可用"); return@TextToSpeech }
            tts?.setOnUtteranceProgressListener(listener(notice))
            say()
        }
    }

    private fun listener(notice: (JSONObject) -> Unit) = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = notify(notice, "start")
        override fun onDone(utteranceId: String?) = notify(notice, "done")
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = notify(notice, "error", "朗读失败")
    }

    /** Fetches the cloud voice for a text once; the cache keeps the newest files. */
    private fun cached(context: Context, store: LocalStore, cloud: JSONObject, text: String): File {
        val dir = File(context.cacheDir, "speech").apply { mkdirs() }
        // The name is a SHA-256 of model, voice and text, so the same text with another voice is
        // fetched and cached separately.
        val name = MessageDigest.getInstance("SHA-256").digest("${cloud.optString("model")}|${cloud.optString("voice")}|$text".toByteArray())
            .joinToString("") { "%02x".format(it) } + ".wav"
        val file = File(dir, name)
        // A hit refreshes the modification time, so the trim below counts the file as recently
        // used.
        if (file.isFile && file.length() > 0) { file.setLastModified(System.currentTimeMillis()); return file }
        val body = JSONObject().put("model", cloud.optString("model")).put("input", text).put("voice", cloud.optString("voice")).put("response_format", "wav")
        file.writeBytes(post("${base(store)}/audio/speech", cloud.optString("apiKey"), "application/json", body.toString().toByteArray()))
        // Everything except the last CACHE_FILES files in the comparator's order is deleted, so a
        // folder of 45 files loses 5.
        dir.listFiles()?.sortedWith(LastModifiedComparator())?.dropLast(CACHE_FILES)?.forEach { it.delete() }
        return file
    }

    fun playAudio(context: Context, url: String, notice: (JSONObject) -> Unit) {
        stop()
        // The url goes straight to MediaPlayer.setDataSource, the same call that plays cached
        // cloud files by path.
        engine = "audio"
        main.post { play(url, notice) }
    }

    private fun play(source: String, notice: (JSONObject) -> Unit) {
        try {
            // prepareAsync returns at once. Playback starts, and start is reported, only in the
            // prepared callback.
            player = MediaPlayer().apply {
                setDataSource(source)
                setOnPreparedListener { it.start(); notify(notice, "start") }
                setOnCompletionListener { notify(notice, "done"); stop() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, what, extra -> notify(notice, "error", "音频无法播放（$what/$extra）"); stop(); true }
                prepareAsync()
            }
        } catch (error: Exception) {
            notify(notice, "error", error.message ?: "音频无法播放")
        }
    }

    fun stop() {
        speaking = false
        // A TTS engine or player whose stop or release throws is ignored, and the player reference
        // is dropped either way.
        runCatching { tts?.stop() }
        player?.let { runCatching { it.release() } }
        player = null
    }

    /** Posts a WAV to the speech service and returns its text, or throws with the service's message. */
    fun transcribe(key: String, wav: ByteArray): String {
        val store = DeviceRuntime.store
        // The random boundary makes it unlikely that the separator appears inside the audio bytes.
        val boundary = "----sotv" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream().apply {
            fun text(value: String) = write(value.toByteArray(Charsets.UTF_8))
            // The model is always whisper-1 here, whatever model the speech settings store.
            text("--$boundary\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nwhisper-1\r\n")
            text("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"answer.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
            write(wav)
            text("\r\n--$boundary--\r\n")
        }.toByteArray()
        // The endpoint comes from the stored settings, while the key is whatever the caller
        // passes.
        val result = JSONObject(String(post("${base(store)}/audio/transcriptions", key, "multipart/form-data; boundary=$boundary", body), Charsets.UTF_8))
        return result.optString("text").trim()
    }

    private fun post(url: String, key: String, type: String, body: ByteArray): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            if (key.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $key")
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // On failure, the service's JSON error.message is added to the exception when it
                // can be read; otherwise only the status code is given.
                val detail = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                val message = runCatching { JSONObject(detail).optJSONObject("error")?.optString("message") }.getOrNull()
                throw IllegalStateException("语音服务返回 HTTP $code${message?.let { "：$it" } ?: ""}")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /** A BCP 47 tag such as zh-CN or en-US; blank means Chinese. */
    fun normalizeLanguageTag(language: String): String {
        // Underscores become hyphens, so zh_CN parses like zh-CN. Only language and country are
        // kept, so zh-Hans-CN becomes zh-CN.
        val tag = Locale.forLanguageTag(language.trim().replace('_', '-'))
        if (tag.language.isEmpty()) return "zh-CN"
        return if (tag.country.isEmpty()) tag.language else "${tag.language}-${tag.country}"
    }

    /**
     * Bare languages get a region for recognition: zh becomes zh-CN and en becomes en-US, while fr
     * stays fr.
     */
    fun recognitionLanguage(language: String): String = normalizeLanguageTag(language).let {
        when (it) { "zh" -> "zh-CN"; "en" -> "en-US"; else -> it }
    }
}
