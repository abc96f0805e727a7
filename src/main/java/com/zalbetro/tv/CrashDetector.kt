/*
 * Saves a short report of any uncaught exception to a file in the app's private storage, so a
 * later run can check for it and read it. install wraps the existing default handler and still
 * passes every crash on to it. Other code can also write or clear the same file directly.
 */
package com.zalbetro.tv

import android.content.Context
import java.io.File

object CrashDetector {
    /**
     * The presence of this file is what counts as a pending crash.
     */
    private const val PENDING_FILE = "crash_pending"

    fun install(context: Context) {
        val app = context.applicationContext
        // Captured before replacing it, so the crash still reaches the earlier handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // The report holds the exception class, a message cut to 200 characters, and at
                // most the first 8 stack frames.
                val report = buildString {
                    append(throwable.javaClass.name)
                    throwable.message?.let { append(": ").append(it.take(200)) }
                    append('\n')
                    throwable.stackTrace.take(8).forEach { append("  at ").append(it).append('\n') }
                }
                // Overwrites any earlier report, so only the latest crash is kept.
                File(app.filesDir, PENDING_FILE).writeText(report)
                Diag.error("Crash", "uncaught: ${throwable.javaClass.simpleName} ${throwable.message}")
            } catch (_: Exception) {
            }
            // If there was no earlier handler, this handler just returns after writing the report.
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun hasPending(context: Context): Boolean = File(context.filesDir, PENDING_FILE).exists()

    fun readAndClear(context: Context): String {
        val file = File(context.filesDir, PENDING_FILE)
        // A read failure yields an empty string, and the file is deleted either way.
        val text = try { file.readText() } catch (_: Exception) { "" }
        file.delete()
        return text
    }

    fun clear(context: Context) { File(context.filesDir, PENDING_FILE).delete() }

    fun writePending(context: Context, summary: String) {
        try { File(context.filesDir, PENDING_FILE).writeText(summary) } catch (_: Exception) {}
    }
}
