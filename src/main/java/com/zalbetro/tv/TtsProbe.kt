/*
 * Lists installed text-to-speech engines and checks whether the default engine can speak a given
 * language. probe() posts creation of a throwaway TextToSpeech to the main looper and blocks the
 * calling thread on a latch. The init callback, a creation failure or the timeout each call
 * finish(), and only the first outcome is kept. Because creation waits for the main looper,
 * calling probe() on the main thread would stall it until the timeout and always report a timeout.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 探测本地语音引擎 + 查询已安装的语音引擎表。
 *
 *  探测顺序：默认引擎（tts_default_synth）→ 该引擎初始化 → setLanguage。 */
object TtsProbe {

    /** 探测超时（毫秒）：TextToSpeech 初始化是异步的，等不到回调就当失败。 */
    const val TIMEOUT_MS = 3_000L

    /** 探测失败（初始化失败 / 超时）的哨兵值。 */
    const val STATUS_INIT_FAILED = -99

    /** 默认引擎包名。读不到返回空串。 */
    fun defaultEngine(context: Context): String = runCatching {
        // A null setting or any exception yields the empty string.
        Settings.Secure.getString(context.contentResolver, "tts_default_synth") ?: ""
    }.getOrDefault("")

    /** 已安装的 TTS 引擎表。
     *
     *  返回 JSONArray 每项 {name, label, default}。label 读不到用 package 名兜底。 */
    fun installedEngines(context: Context): JSONArray {
        val pm = context.packageManager
        val defaultPkg = defaultEngine(context)
        val out = JSONArray()
        // Keeps one entry per package when an engine exposes several services.
        val seen = HashSet<String>()
        try {
            for (info in pm.queryIntentServices(
                Intent("android.intent.action.TTS_SERVICE"), 0
            )) {
                val pkg = info.serviceInfo?.packageName ?: continue
                if (!seen.add(pkg)) continue
                val label = try { info.loadLabel(pm).toString().trim() } catch (e: Exception) { "" }
                out.put(
                    JSONObject()
                        .put("name", pkg)
                        .put("label", label.ifEmpty { pkg })
                        .put("default", pkg == defaultPkg)
                )
            }
        } catch (e: Exception) {
            // Entries added before the failure are still returned.
            Diag.warn("Speech", "query tts engines failed ${e.javaClass.simpleName}: ${e.message.orEmpty().take(80)}")
        }
        return out
    }

    /** 探：默认引擎能不能说 lang。阻塞直到 timeoutMs 或回调。
     *
     *  returns {engine: pkg, language: tag, ok: bool, langStatus: int, hint: string}
     *    ok=true  ← default 引擎能说
     *    ok=false ← default 引擎缺语言包 / 不支持该 lang / 初始化失败 / 超时；
     *               hint 是一句话的可读说明，不是错误码。
     *
     *  调用方应当在后台线程或回调里跑（此函数会 CountDownLatch.await）。 */
    fun probe(context: Context, language: String = "zh-CN", timeoutMs: Long = TIMEOUT_MS): JSONObject {
        val appCtx = context.applicationContext
        val engine = defaultEngine(appCtx)
        val tag = SpeechReader.normalizeLanguageTag(language)
        val result = JSONObject()
            .put("engine", engine).put("language", tag)
            .put("ok", false).put("langStatus", STATUS_INIT_FAILED)
        val latch = CountDownLatch(1)
        // 记录结果并放行等待方。
        fun finish(status: Int, ok: Boolean, hint: String) {
            // Only the first outcome counts, so a callback after the timeout leaves the returned result alone.
            synchronized(latch) {
                if (latch.count == 0L) return
                result.put("ok", ok).put("langStatus", status).put("hint", hint)
                latch.countDown()
            }
        }
        // 在主线程创建 TextToSpeech。
        Handler(Looper.getMainLooper()).post {
            var tts: TextToSpeech? = null
            tts = try {
                TextToSpeech(appCtx) { status ->
                    val t = tts
                    var langStatus = STATUS_INIT_FAILED
                    try {
                        if (status == TextToSpeech.SUCCESS && t != null) {
                            langStatus = try { t.setLanguage(Locale.forLanguageTag(tag)) } catch (e: Exception) { STATUS_INIT_FAILED }
                            // setLanguage returns 0, 1 or 2 for language, country or variant
                            // support, all at least LANG_AVAILABLE. Negative values mean missing
                            // data or an unsupported language.
                            if (langStatus >= TextToSpeech.LANG_AVAILABLE) {
                                finish(langStatus, true, if (engine.isEmpty()) "本地语音可用" else "本地语音可用（$engine）")
                            } else if (langStatus == TextToSpeech.LANG_MISSING_DATA) {
                                finish(langStatus, false,
                                    "引擎已安装（$engine），但缺少 $tag 语言包。可以点「去安装语言包」，或改用 DeepSeek 语音")
                            } else if (langStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                                finish(langStatus, false, "引擎（$engine）不支持 $tag。可以换一个语音引擎，或改用 DeepSeek 语音")
                            } else {
                                // Also covers STATUS_INIT_FAILED when setLanguage throws.
                                finish(langStatus, false, "本地语音不可用（langStatus=$langStatus），可以改用 DeepSeek 语音")
                            }
                        } else {
                            finish(STATUS_INIT_FAILED, false,
                                "系统语音引擎没启动起来（status=$status）。到电视的 设置 → 无障碍 → 文字转语音 里检查一下引擎，或改用 DeepSeek 语音")
                        }
                    } finally {
                        // 无论成功/失败/异常都回收探测用的实例。
                        if (t != null) {
                            // Runs whether or not finish() counted, so a callback that arrives
                            // after the timeout still releases its engine.
                            try { t.shutdown() } catch (e: Exception) {}
                        }
                        tts = null
                    }
                }
            } catch (e: Exception) {
                Diag.warn("Speech", "tts probe create failed ${e.javaClass.simpleName}: ${e.message.orEmpty().take(80)}")
                tts?.also { try { it.shutdown() } catch (e2: Exception) {} }
                finish(STATUS_INIT_FAILED, false, "这台设备没有可用的系统语音引擎，可以改用 DeepSeek 语音")
                null
            }
        }
        // An interrupt is treated like a timeout.
        val ok = try { latch.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { false }
        // Under the latch lock, this only takes effect if no outcome arrived in the meantime.
        if (!ok) finish(STATUS_INIT_FAILED, false, "检测超时：语音引擎没有响应，可以改用 DeepSeek 语音")
        Diag.info("Speech",
            "tts probe engine=${result.optString("engine")} lang=$tag " +
            "ok=${result.optBoolean("ok")} status=${result.optInt("langStatus")} timeout=${!ok}"
        )
        return result
    }

    /** 拉起系统的「安装语音数据」页；打不开返回 false。 */
    fun openInstallVoiceData(context: Context): Boolean = try {
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        context.startActivity(
            Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: Exception) {
        Diag.warn("Speech", "cannot open install tts data: ${e.javaClass.simpleName}")
        // Failure includes the case where no activity handles the action.
        false
    }
}
