/*
 * Decides whether Home navigation is blocked and shows a blocked notice. start stores the engine
 * and runs a loop on a background HandlerThread that calls its status every second. Exit is
 * allowed only while the engine's snapshot says canExit and was published at most two seconds ago,
 * so the permission lapses unless it is republished. shouldBlockHome requires a gated foreground
 * surface and no such fresh permission.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object LearningNavigation {
    private const val ALLOW_LEASE_MS = 2_000L
    private const val REFRESH_MS = 1_000L
    @Volatile private var engine: LearningEngine? = null
    private var worker: Handler? = null
    private var notice: Toast? = null
    private val noticeHandler = Handler(Looper.getMainLooper())
    private val noticePending = AtomicBoolean(false)

    fun notifyBlocked(context: Context) {
        // Coalesces calls: while one post is pending, further calls return at once.
        if (!noticePending.compareAndSet(false, true)) return
        val app = context.applicationContext
        noticeHandler.post {
            noticePending.set(false)
            // Rechecked on the main thread, since the state may have changed after posting.
            if (!shouldBlockHome()) return@post
            // Keep only one notice on screen at a time.
            notice?.cancel()
            // The first surface that reports showing the notice ends the chain; the Toast is the
            // last resort.
            if (WatchAccessibilityService.showNavigationBlocked()) return@post
            if (GateService.showNavigationBlocked()) return@post
            val activity = Foreground.resumedActivity() as? MainActivity
            if (activity?.showNavigationBlocked() == true) return@post
            Toast.makeText(app, R.string.navigation_unavailable, Toast.LENGTH_SHORT).also {
                it.show()
                notice = it
            }
        }
    }

    fun showBlockedNotice(web: WebView?): Boolean {
        if (web == null || !web.isAttachedToWindow || !web.isShown) return false
        // Let the page render the notice through its own hook, if it defines one.
        val message = JSONObject.quote(web.context.getString(R.string.navigation_unavailable))
        // True only means the script was submitted; the && guard makes it do nothing when the page
        // lacks the hook.
        return try {
            web.evaluateJavascript("window.SOTV_NAVIGATION_BLOCKED&&window.SOTV_NAVIGATION_BLOCKED(" + message + ")", null)
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    fun start(value: LearningEngine) {
        engine = value
        // The thread is created once; removing the callback before posting keeps repeated start
        // calls from stacking refresh loops.
        if (worker == null) {
            val thread = HandlerThread("LearningNavigation")
            thread.start()
            worker = Handler(thread.looper)
        }
        worker?.removeCallbacks(refresh)
        worker?.post(refresh)
    }

    val snapshot: LearningExitSnapshot? get() = engine?.exitSnapshot

    fun policyAllowsExit(now: Long = SystemClock.elapsedRealtime()): Boolean =
        allows(snapshot, now)

    internal fun allows(current: LearningExitSnapshot?, now: Long): Boolean =
        current?.canExit == true && now - current.publishedAt in 0..ALLOW_LEASE_MS

    /** Blocks Home while a gated surface is in front and no fresh exit permission is published. */
    fun shouldBlockHome(): Boolean {
        val activity = Foreground.resumedActivity()
        // Other activities count only if AnswerInput owns them; with none resumed, the overlay
        // services decide.
        val active = if (activity is MainActivity) {
            true
        } else if (activity is ParentActivity) {
            activity.requiresParentVerification
        } else if (activity != null) {
            AnswerInput.owns(activity)
        } else {
            GateService.presentedOverlay() || WatchAccessibilityService.presentedGate()
        }
        return active && !policyAllowsExit()
    }

    private val refresh = object : Runnable {
        override fun run() {
            val current = engine
            try {
                current?.status()
            } catch (e: Exception) {
                // Keep the refresh loop running even if one status check fails.
                Log.w("ZalbeTro", "Navigation state refresh failed", e)
            } finally {
                // Placed in finally so a failing status call still schedules the next check.
                worker?.postDelayed(this, REFRESH_MS)
            }
        }
    }
}
