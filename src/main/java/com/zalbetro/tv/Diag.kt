package com.zalbetro.tv

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 诊断日志与崩溃报告上传。 */
object Diag {
    private const val TAG = "ZalbeTro"

    fun info(tag: String, message: String) { Log.i(TAG, "[$tag] $message") }
    fun warn(tag: String, message: String) { Log.w(TAG, "[$tag] $message") }
    fun error(tag: String, message: String, throwable: Throwable? = null) { Log.e(TAG, "[$tag] $message", throwable) }

    /**
     * Posts the pending crash report with the device model, Android and app version on a
     * background thread, and clears it only when the endpoint accepts it.
     */
    fun uploadPendingCrash(context: Context, endpoint: String, token: String) {
        val app = context.applicationContext
        Thread {
            if (!CrashDetector.hasPending(app)) return@Thread
            val report = CrashDetector.readAndClear(app)
            val body = JSONObject().put("report", report).put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE).put("version", Updater.currentVersion(app))
            try {
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                connection.disconnect()
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                info("Crash", "crash report uploaded")
            } catch (error: Exception) {
                CrashDetector.writePending(app, report)
                warn("Crash", "crash upload failed: ${error.message}")
            }
        }.apply { isDaemon = true }.start()
    }
}
