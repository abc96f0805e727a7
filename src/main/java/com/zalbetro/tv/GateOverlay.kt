/*
 * Shows a full-screen WebView in a system window above other apps to present a quiz or lock page,
 * and gives that page a JavaScript bridge for unlocking, reading aloud, taking input and leaving.
 * show attaches the window, reusing a kept WebView when it can, and loads a page chosen from the
 * reason. It then checks the layout at 1 s and page loading at 2.5 s through the main-thread
 * handler. suspend only detaches the window; hide detaches it and schedules destroy after 60 s
 * unless show runs first; destroy frees the WebView. The attach, visibility and error fields are
 * volatile so other threads can poll them while the main thread writes them.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * Full-screen WebView window that shows the quiz or lock page above other apps.
 */
class GateOverlay(
    private val context: Context,
    private val windowType: Int,
    private val goHome: (() -> Boolean)? = null,
) {
    /**
     * Main-looper handler for every timer and for bridge actions that touch windows or views,
     * since JavascriptInterface methods are called on a WebView background thread rather than the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Kept across hide and suspend so a re-attach can skip reloading; it is null only before the
     * first show and after destroy.
     */
    private var web: WebView? = null
    @Volatile private var attached = false
    @Volatile var verifiedVisible = false
        private set
    @Volatile var pageReady = false
        private set
    /**
     * Elapsed-realtime of the last successful addView, reset to 0 on detach; presenting uses now
     * minus this as the age of the window.
     */
    private var attachAt = 0L
    /**
     * Counts failed visibility checks since the last attach; at 3 the checks stop and a layout
     * error is recorded.
     */
    private var verifyAttempts = 0
    /**
     * Reason whose page is loaded in web. Each show compares against it to choose between a fresh
     * load and a resume call, and destroy clears it so the next show always loads.
     */
    private var currentReason = ""

    fun isShowing(): Boolean = attached

    /**
     * Passes attached, verifiedVisible and the window age to GatePresentation. For example,
     * attaching at 10 000 and asking at 11 500 gives an age of 1 500 ms.
     */
    fun presenting(now: Long = SystemClock.elapsedRealtime()): Boolean =
        GatePresentation.presenting(
            attached,
            verifiedVisible,
            now - attachAt,
        )

    /**
     * Holds the last failure detail, with lastErrorKind set to permission, window or layout. Both
     * are cleared on each successful attach and again once visibility is verified.
     */
    @Volatile var lastError: String = ""
        private set
    @Volatile var lastErrorKind: String = ""
        private set

    fun windowTypeName(): String = windowTypeName(windowType)


    /**
     * Key handler for the WebView; its callback builds a new Bridge and calls openParent, the same
     * path the page itself uses.
     */
    private val remote = RemoteKeys { Bridge().openParent() }

    /**
     * Checks whether the gate page finished loading once the window is attached.
     */
    private fun probePage() {
        val view = web ?: return
        try {
            // evaluateJavascript reports a JSON-encoded value, so a loaded page yields the quoted
            // string complete, which is why contains is used rather than equality; a null result
            // leaves pageReady false.
            view.evaluateJavascript("document.readyState") { raw ->
                pageReady = raw?.contains("complete") == true
                if (!pageReady) Diag.warn("Gate", "overlay page not ready state=$raw type=${windowTypeName()}")
            }
        } catch (exception: Exception) {
            Diag.warn("Gate", "page probe failed ${exception.javaClass.simpleName}: ${exception.message ?: ""}")
        }
    }

    private fun fail(kind: String, detail: String) {
        lastErrorKind = kind
        lastError = detail
    }

    /**
     * Maps a reason to a hash route. timeup, feedback and an empty reason open the quiz; any other
     * reason opens the lock page with the reason as a query, so bedtime gives lock?reason=bedtime.
     */
    private fun pageFor(reason: String) = when (reason) {
        "timeup", "feedback", "" -> "quiz"
        else -> "lock?reason=$reason"
    }

    fun show(reason: String): Boolean {
        // When already attached, the page is switched only if the reason changed, and the call
        // still reports success.
        if (attached) {
            if (reason != currentReason) {
                currentReason = reason
                val url = Prefs.localBase(context) + "#/" + pageFor(reason)
                // The guard in the script calls SOTV_RESUME only if the page defines it.
                web?.apply { loadUrl(url); evaluateJavascript("window.SOTV_RESUME&&SOTV_RESUME()", null) }
            }
            return true
        }
        // The permission check applies only to the application-overlay type; any other window type
        // passed to the constructor goes straight to addView.
        if (windowType == applicationWindowType() && !canDraw(context)) {
            fail("permission", "permission-denied canDraw=false type=${windowTypeName()}")
            Diag.warn("Gate", "overlay refused: $lastError")
            return false
        }

        // Cancels a release left pending by an earlier hide, because otherwise the WebView reused
        // below would be destroyed under the new window.
        handler.removeCallbacks(release); releaseScheduled = false
        val existing = web != null
        val destination = pageFor(reason)
        val url = Prefs.localBase(context) + "#/" + destination
        // A new WebView starts on about:blank and receives the real URL only after it is attached.
        val view = web ?: WebShell(context).create("about:blank").apply {
            addJavascriptInterface(Bridge(), "SOTVNative")
            // Route remote-control keys through the shared key handler.
            setOnKeyListener { focused, _, key -> remote.handle(focused as? WebView, key) }
            // Software rendering on devices before Android 8.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            web = this
        }
        // A reused WebView that already shows this reason's page is resumed instead of reloaded.
        val needsLoad = !existing || reason != currentReason
        currentReason = reason
        // FLAG_NOT_FOCUSABLE is not set, so the window can take key focus; requestFocus and the
        // key listener rely on that.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            windowType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            title = "ZalbeTro gate"
        }
        return try {
            view.visibility = View.VISIBLE
            // attached is set right after addView, so if a later step throws, destroy in the catch
            // block still removes the window.
            manager.addView(view, params); attached = true
            attachAt = SystemClock.elapsedRealtime()
            // Resets the per-attach state so results from a previous attach cannot count for this
            // one.
            verifiedVisible = false; pageReady = false; verifyAttempts = 0; lastError = ""; lastErrorKind = ""
            if (needsLoad) {
                view.loadUrl(url)
                // Force one extra layout and redraw pass shortly after loading.
                view.postDelayed({
                    try {
                        view.invalidate(); view.requestLayout()
                    } catch (ignored: Exception) {
                    }
                }, 350)
            } else {
                view.evaluateJavascript("window.SOTV_RESUME&&SOTV_RESUME()", null)
            }
            view.requestFocus()
            // Earlier posts are removed first, so repeated shows leave only one pending check of
            // each kind.
            handler.removeCallbacks(verifyVisibility); handler.removeCallbacks(probePageTask)
            handler.postDelayed(verifyVisibility, 1000)
            handler.postDelayed(probePageTask, 2500)
            MediaPause.pause(context); true
        } catch (exception: Exception) {
            fail("window", "window=${windowTypeName()} ${exception.javaClass.simpleName}: ${exception.message ?: ""}")
            Diag.error("Gate", "addView failed type=${windowTypeName()} canDraw=${canDraw(context)}", exception)
            // destroy also drops the WebView, so the next show builds a new one.
            destroy(); false
        }
    }

    /** Confirms the attached overlay has a size and is shown, retrying a few times. */
    private val verifyVisibility = object : Runnable {
        override fun run() {
            if (!attached) return
            val view = web ?: return
            val width = view.width
            val height = view.height
            val shown = try {
                view.isShown
            } catch (ignored: Exception) {
                false
            }
            // All three conditions must hold, because a window can be attached while it has zero
            // size or is not shown.
            if (width > 0 && height > 0 && shown) {
                verifiedVisible = true; lastErrorKind = ""; lastError = ""
                Diag.info("Gate", "overlay visible ${width}x$height type=${windowTypeName()} attempts=${verifyAttempts + 1}")
                return
            }

            verifyAttempts += 1
            // Checks run about 1000, 1900 and 2800 ms after attach; the third failure ends the
            // retries.
            if (verifyAttempts < 3) {
                handler.postDelayed(this, 900); return
            }

            verifiedVisible = false; lastErrorKind = "layout"
            lastError = "window-not-visible ${width}x$height shown=$shown type=${windowTypeName()}"
            Diag.warn("Gate", "overlay attached but not visible: $lastError")
        }
    }

    // A hidden overlay keeps its WebView so it can be re-attached without a
    // reload; it is destroyed only after the release delay has passed.
    private var releaseScheduled = false
    /**
     * Posted 2.5 s after attach; it skips the probe if the window was detached in the meantime.
     */
    private val probePageTask = Runnable { if (attached) probePage() }
    private val release = Runnable { destroy() }
    /**
     * Detaches the window but keeps the WebView and currentReason, so a later show with the same
     * reason only resumes. When the window is not attached, it only cancels timers and resets
     * flags.
     */
    fun suspend() {
        handler.removeCallbacks(verifyVisibility); handler.removeCallbacks(probePageTask)
        val view = web ?: return
        if (attached) {
            try {
                manager.removeViewImmediate(view)
            } catch (ignored: Exception) {
            }
        }
        // Media stays paused while an input screen is open, because the bridge calls suspend right
        // after opening one.
        if (attached && !InputSupport.active) MediaPause.release(context)
        // Stop any narration still playing from the gate page.
        if (attached) SpeechReader.stop()
        attached = false; verifiedVisible = false; pageReady = false; attachAt = 0
    }
    fun hide() {
        if (web == null) return
        suspend()
        // The flag keeps a single release pending; a second hide neither posts again nor extends
        // the 60 s started by the first.
        if (!releaseScheduled) { releaseScheduled = true; handler.postDelayed(release, 60_000) }
    }

    fun destroy() {
        handler.removeCallbacks(release); releaseScheduled = false
        handler.removeCallbacks(verifyVisibility); handler.removeCallbacks(probePageTask)
        val view = web ?: return
        // suspend runs while web is still set, since it returns early when web is null.
        suspend()
        // Released here without conditions, because suspend skips the release when the window is
        // not attached or input is active.
        MediaPause.release(context)
        web = null; currentReason = ""; verifiedVisible = false; pageReady = false; view.destroy()
    }

    /**
     * True only when the overlay is presenting and the notice helper reports that it showed the
     * notice.
     */
    fun showNavigationBlocked(): Boolean =
        presenting() && LearningNavigation.showBlockedNotice(web)

    /**
     * Exposed to the page as SOTVNative. Methods that touch windows or views post to the main
     * handler, while the speech calls and quizUnlock run on the calling bridge thread.
     */
    inner class Bridge {
        @JavascriptInterface fun answerInput(voice: Boolean) {
            // Uses suspend rather than hide, so the overlay detaches while input is open but no
            // release is scheduled, and the WebView is kept for the answer.
            handler.post { web?.let { InputSupport.open(context, it, voice) }; if (InputSupport.active) suspend() }
        }
        @JavascriptInterface fun answerText(draft: String, prompt: String) {
            handler.post { web?.let { InputSupport.openText(context, it, draft, prompt) }; if (InputSupport.active) suspend() }
        }

        @JavascriptInterface fun resumePrevious() {
            handler.post {
                // App that was active before the gate appeared.
                val remembered = GateService.rememberedActive()
                hide(); GateService.hideGates()
                if (remembered != null
                    && remembered != context.packageName
                    && !Foreground.isLauncher(remembered)) {
                    // Relaunch it if this app or the launcher is still in front.
                    handler.postDelayed({
                        val active = try {
                            Foreground.current(context)
                        } catch (ignored: Exception) {
                            null
                        }
                        if (active == null || active == context.packageName ||
                            Foreground.isLauncher(active)
                        ) DeviceBridge.launchPackage(context, remembered)
                    }, 700)
                }
            }
        }
        @JavascriptInterface fun backToQuiz() {
            handler.post {
                context.startActivity(Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                hide()
            }
        }
        @JavascriptInterface fun readAloud(text: String) {
            SpeechReader.read(context, text, "", ::speechNotice)
        }

        @JavascriptInterface fun readInLanguage(text: String, language: String) {
            SpeechReader.read(context, text, language, ::speechNotice)
        }

        @JavascriptInterface fun stopReading() = SpeechReader.stop()
        @JavascriptInterface fun playAudio(url: String) {
            SpeechReader.playAudio(context, url, ::speechNotice)
        }

        @JavascriptInterface fun speechStatus(): String = SpeechReader.status().toString()

        // Forwards a speech event to the page by inlining the JSONObject's text as a JavaScript
        // object literal. view.post runs the call on the UI thread, whatever thread the callback
        // arrives on.
        private fun speechNotice(payload: JSONObject) {
            val view = web ?: return
            view.post {
                runCatching {
                    view.evaluateJavascript(
                        "window.SOTV_SPEECH_NOTICE&&SOTV_SPEECH_NOTICE(${payload})",
                        null,
                    )
                }
            }
        }

        @JavascriptInterface fun watchLesson() {
            handler.post { VideoLessons.open(context); hide() }
        }
        @JavascriptInterface fun answerVoice(draft: String, prompt: String, language: String) {
            handler.post {
                web?.let {
                    InputSupport.openVoice(context, it, draft, prompt,
                        SpeechReader.recognitionLanguage(language))
                }
                if (InputSupport.active) suspend()
            }
        }

        @JavascriptInterface fun updateInfo(): String = ""
        // Returns a JSON string whose platform is android-tv or android, together with the system
        // night-mode flag.
        @JavascriptInterface fun deviceInfo(): String = JSONObject()
            .put("platform", if (DeviceBridge.isTv(context)) "android-tv" else "android")
            .put("night", TvUi.systemNight(context)).toString()

        @JavascriptInterface fun apiToken(): String = AdminAuth.deviceToken

        @JavascriptInterface fun openParent() {
            handler.post {
                // Drop every gate overlay before opening the parent screen.
                GateService.hideGates()
                hide()
                context.startActivity(Intent(context, ParentActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        @JavascriptInterface fun askParentPassword() {
            handler.post {
                // A failed config read counts as unlock disabled, the same as a missing key.
                val allow = runCatching {
                    DeviceRuntime.store.config().optBoolean("allowQuizUnlock", false)
                }.getOrDefault(false)
                if (!allow) return@post
                web?.let { InputSupport.openPassword(context, it, "输入家长密码，验证后可临时解锁 30 分钟") }
                if (InputSupport.active) suspend()
            }
        }

        // Runs synchronously and returns JSON. The result is either ok false with the error
        // disabled, wrong or failed, or ok true with the unlock status. The setting is checked
        // first, then the password; the session is then marked verified before a 30-minute quiz
        // unlock is requested and all gates are hidden and refreshed.
        @JavascriptInterface fun quizUnlock(value: String): String {
            val allow = runCatching {
                DeviceRuntime.store.config().optBoolean("allowQuizUnlock", false)
            }.getOrDefault(false)
            if (!allow) return JSONObject().put("ok", false).put("error", "disabled").toString()
            if (!AdminAuth.verify(context, value)) {
                return JSONObject().put("ok", false).put("error", "wrong").toString()
            }
            return try {
                AdminAuth.markVerified()
                val result = DeviceRuntime.learning.remote("unlock", DeviceBridge.QUIZ_UNLOCK_MINUTES, "quiz")
                Diag.info("Auth", "家长在悬浮管控层临时解锁 30 分钟")
                GateService.hideGates()
                GateService.refreshNow()
                JSONObject().put("ok", true).put("status", result).toString()
            } catch (error: Exception) {
                Diag.warn("Auth", "overlay quiz unlock failed: ${error.message}")
                JSONObject().put("ok", false).put("error", "failed").toString()
            }
        }

        // Always returns true after sending the notification.
        @JavascriptInterface fun navigationBlocked(): Boolean {
            LearningNavigation.notifyBlocked(context)
            return true
        }

        @JavascriptInterface fun exitToLauncher() {
            // Checked on the bridge thread before anything is posted, so when canExit is absent or
            // false the call does nothing.
            if (!DeviceRuntime.learning.status().optBoolean("canExit")) return
            handler.post {
                hide()
                // If goHome returns true, it has handled leaving; a null goHome or a false result
                // falls back to the HOME intent.
                if (goHome?.invoke() == true) return@post
                context.startActivity(Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    companion object {
        // Application-overlay window type for the running Android version.
        @Suppress("DEPRECATION")
        fun applicationWindowType(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE

        /**
         * Produces a readable name for logs; an unlisted type is printed as TYPE_ followed by its
         * integer.
         */
        @Suppress("DEPRECATION")
        fun windowTypeName(type: Int): String = when (type) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY -> "TYPE_APPLICATION_OVERLAY"
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY -> "TYPE_ACCESSIBILITY_OVERLAY"
            WindowManager.LayoutParams.TYPE_PHONE -> "TYPE_PHONE"
            else -> "TYPE_$type"
        }

        fun canDraw(context: Context): Boolean = OverlayAccess.canDraw(context)

    }
}
