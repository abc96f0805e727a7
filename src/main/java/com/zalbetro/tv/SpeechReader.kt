package com.zalbetro.tv

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/** 朗读与语音识别。 */
object SpeechReader {
    fun read(context: Context, text: String, language: String, notice: (JSONObject) -> Unit): Unit = TODO()
    fun playAudio(context: Context, url: String, notice: (JSONObject) -> Unit): Unit = TODO()
    fun transcribe(key: String, wav: ByteArray): String = TODO()
    fun stop() {}
    fun status(): JSONObject = JSONObject()

    /** The configured speech service's key; empty when none is set, so the system recognizer is used. */
    fun recognizeKey(store: LocalStore): String = ""

    /** A BCP 47 tag such as zh-CN or en-US; blank means Chinese. */
    fun normalizeLanguageTag(language: String): String {
        val tag = Locale.forLanguageTag(language.trim().replace('_', '-'))
        if (tag.language.isEmpty()) return "zh-CN"
        return if (tag.country.isEmpty()) tag.language else "${tag.language}-${tag.country}"
    }

    fun recognitionLanguage(language: String): String = normalizeLanguageTag(language).let {
        when (it) { "zh" -> "zh-CN"; "en" -> "en-US"; else -> it }
    }
}
