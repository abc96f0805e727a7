package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import java.lang.ref.WeakReference
import org.json.JSONObject

// Answer input moves out of the guard WebView onto a native activity; the
// result is delivered back to the WebView by script injection. The requestId
// ownership check ties an input activity to the request that opened it.
object AnswerInput {
    // Single-slot guard (process-lifetime, not persisted): only one input
    // activity is open at a time. A re-open while one is live is dropped,
    // not stacked.
    var active = false
        /**
         * Only open() and complete() change this flag.
         */
        private set
    private var screen: Class<out Activity>? = null
    // Weak reference to the WebView that receives the result.
    private var target = WeakReference<WebView>(null)
    private var requestId = ""

    fun owns(activity: Activity): Boolean {
        return active && activity.javaClass == screen &&
            activity.intent?.getStringExtra("requestId") == requestId
    }

    fun language(): String = try {
        JSONObject(DeviceRuntime.store.get("active_round", "{}"))
            .optJSONObject("question")?.optString("language", "") ?: ""
    } catch (_: Exception) { "" }

    // Open the native input activity for a round, once. Outside an Activity
    // context the WebView is hidden while the input activity is on screen
    // and restored on complete().
    fun open(
        context: Context,
        web: WebView,
        screen: Class<out Activity>,
        extras: Intent.() -> Unit = {},
    ) {
        if (active) return
        active = true
        requestId = java.util.UUID.randomUUID().toString()
        this.screen = screen
        target = WeakReference(web)
        // From a non-Activity context the new activity needs FLAG_ACTIVITY_NEW_TASK, and the
        // WebView is hidden while it is in front.
        if (context !is Activity) web.visibility = View.GONE
        try {
            context.startActivity(
                Intent(context, screen).putExtra("requestId", requestId).apply(extras)
                    .apply { if (context !is Activity) { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) } }
            )
        } catch (_: RuntimeException) {
            // Restore the host UI and let the operator retry; leaving `active`
            // true would block every later open for this process.
            active = false; requestId = ""; this.screen = null; target.clear()
            web.visibility = View.VISIBLE
            Toast.makeText(
                context, "暂时无法打开输入页面，请稍后重试", Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // The activity reports its outcome: null cancels the page's input,
    // otherwise the result is injected into the page until it acknowledges.
    fun complete(id: String, result: JSONObject?) {
        // Ids that are stale or belong to another request are ignored. After completion requestId
        // is empty, so a repeat completion does nothing.
        if (id != requestId) return
        // WebView calls must run on the main thread.
        Handler(Looper.getMainLooper()).post {
            val view = target.get()
            if (view != null) view.visibility = View.VISIBLE
            // State is cleared before the early return, so the slot frees even when the WebView is
            // gone.
            active = false; requestId = ""; screen = null; target.clear()
            GateService.refreshNow()
            if (view == null) return@post
            if (result == null) {
                view.postDelayed({
                    try {
                        // Throws if the WebView was destroyed while the native
                        // input was open.
                        view.evaluateJavascript(
                            "window.SOTV_INPUT_CANCEL&&window.SOTV_INPUT_CANCEL()",
                            null
                        )
                    } catch (_: Throwable) {}
                }, 120)
                return@post
            }
            val commandId = java.util.UUID.randomUUID().toString()
            // JSONObject.toString yields a literal that the script receives as an object.
            val payload = result.toString()
            // Inject the result and retry (up to 8 times, growing delay) until
            // the page sets window.__sotvAck to this command id.
            fun send(attempt: Int) {
                // The WebView bridge can throw once the browser process is gone;
                // stop retrying in that case.
                try {
                    view.evaluateJavascript(
                        "window.SOTV_INPUT&&SOTV_INPUT($payload,'$commandId')",
                        null,
                    )
                } catch (_: Throwable) {
                    return
                }
                if (attempt + 1 >= 8) return
                // Delays grow 180, 360, 540 … ms and cap at 1200ms from the seventh retry. That
                // makes at most 8 injections in total.
                val delay = minOf((attempt + 1) * 180, 1_200).toLong()
                view.postDelayed({
                    try {
                        view.evaluateJavascript(
                            "window.__sotvAck==='" + commandId + "'",
                        ) { acknowledged ->
                            if (acknowledged?.contains("true") == true) return@evaluateJavascript
                            send(attempt + 1)
                        }
                    } catch (_: Throwable) { }
                }, delay)
            }
            // Give the completing Activity one render turn before the first send.
            view.postDelayed({ send(0) }, 120)
        }
    }
}
