/*
 * Wraps AnswerInput.open in four entry points that differ only in the extras they put on the
 * intent for AnswerInputActivity: the voice flag, the draft text, the prompt, the recognition
 * language or password mode. Each one passes the caller's context and WebView through unchanged,
 * and active simply mirrors AnswerInput.active.
 */
package com.zalbetro.tv

import android.content.Context
import android.webkit.WebView

/**
 * 遥控作答的调用入口，统一经 [AnswerInput.open] 打开 [AnswerInputActivity]。
 */
object InputSupport {
    val active: Boolean
        get() = AnswerInput.active

    fun openVoice(context: Context, web: WebView, draft: String, prompt: String, language: String) {
        AnswerInput.open(context, web, AnswerInputActivity::class.java) {
            putExtra("voice", true)
            putExtra("draft", draft)
            putExtra("prompt", prompt)
            // The caller's language goes through SpeechReader.recognitionLanguage. openText maps
            // AnswerInput.language() the same way instead.
            putExtra("language", SpeechReader.recognitionLanguage(language))
        }
    }

    fun open(context: Context, web: WebView, voice: Boolean) {
        AnswerInput.open(context, web, AnswerInputActivity::class.java) {
            putExtra("voice", voice)
        }
    }

    fun openText(context: Context, web: WebView, draft: String, prompt: String) {
        AnswerInput.open(context, web, AnswerInputActivity::class.java) {
            putExtra("draft", draft)
            putExtra("prompt", prompt)
            putExtra("language", SpeechReader.recognitionLanguage(AnswerInput.language()))
        }
    }

    fun openPassword(context: Context, web: WebView, prompt: String) {
        AnswerInput.open(context, web, AnswerInputActivity::class.java) {
            putExtra("passwordMode", true)
            putExtra("prompt", prompt)
        }
    }
}
