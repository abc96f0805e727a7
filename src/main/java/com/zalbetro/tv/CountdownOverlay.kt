/*
 * Shows the time remaining as a small label in its own floating window at the top-end corner,
 * above whatever app is in front. Each update call rounds the seconds up to whole minutes, builds
 * the view if needed, restyles it only when the urgent state changes, and adds the window once.
 * Cached text and style plus the attached flag are shared across calls, so repeated updates skip
 * redundant work. hide keeps the view for reuse, while destroy also drops it and its caches.
 */
package com.zalbetro.tv

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * 剩余时间倒计时浮窗：以独立窗口悬浮在当前应用之上，
 * 剩余不足 60 秒时切换为醒目样式并闪烁。
 */
class CountdownOverlay(private val context: Context) {
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Created lazily by chip and kept across hide, so showing the window again reuses the same
     * view.
     */
    private var view: TextView? = null
    /**
     * Guards addView and removeViewImmediate so each is called only once per show and hide cycle.
     */
    private var attached = false

    /**
     * Holds the exception class and message of the last failed addView, and is cleared after a
     * successful one.
     */
    var lastError: String = ""
        private set

    /**
     * A null value means nothing has been applied yet, so the first update always sets the text
     * and paints the style.
     */
    private var lastText: String? = null
    private var lastUrgent: Boolean? = null

    /**
     * Converts dp to pixels with truncation, e.g. at density 1.5, dp(14) gives 21.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    private fun chip(): TextView {
        var tv = view
        if (tv == null) {
            tv = TextView(context)
            tv.textSize = 15f
            tv.setPadding(dp(14), dp(6), dp(14), dp(6))
            tv.setShadowLayer(4f, 0f, 1f, Color.argb(200, 0, 0, 0))
            view = tv
        }
        return tv
    }

    private fun paint(urgent: Boolean) {
        val tv = view ?: return
        // Skips rebuilding the background when the urgent state has not changed since the last
        // paint.
        if (lastUrgent == urgent) return
        lastUrgent = urgent
        tv.setTextColor(if (urgent) Color.rgb(255, 92, 92) else Color.WHITE)
        tv.background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(if (urgent) Color.argb(180, 40, 0, 0) else Color.argb(150, 0, 0, 0))
        }
    }

    /**
     * Flips on every urgent update, so the blink rate equals the caller's update rate. It starts
     * true, so the first urgent call hides the label.
     */
    private var blinkOn = true

    /** seconds<=0 时隐藏；其余显示，<=60 秒切最醒目样式。不抛异常。 */
    fun update(seconds: Long) {
        if (seconds <= 0) { hide(); return }
        val urgent = seconds <= 60
        val tv = chip()
        // Rounds up to whole minutes: 61 s gives 2 and 1 s gives 1, so the urgent range always
        // shows 1.
        val minutes = (seconds + 59) / 60
        val text = "剩余 $minutes 分钟"
        if (text != lastText) { tv.text = text; lastText = text }
        paint(urgent)
        if (!attached) {
            // The window is neither focusable nor touchable, so key and touch input reach the app
            // underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                GateOverlay.applicationWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                x = dp(20); y = dp(12)
                title = "ZalbeTro countdown"
            }
            // On failure it returns before visibility changes and leaves attached false, so the
            // next update tries again.
            try { manager.addView(tv, params); attached = true; lastError = "" }
            catch (e: Exception) { lastError = "${e.javaClass.simpleName}: ${e.message ?: ""}"; return }
        }
        if (urgent) {
            blinkOn = !blinkOn
            tv.visibility = if (blinkOn) View.VISIBLE else View.INVISIBLE
        } else tv.visibility = View.VISIBLE
    }

    fun hide() {
        val tv = view ?: return
        // Removal errors are ignored and the window is still treated as detached.
        if (attached) { try { manager.removeViewImmediate(tv) } catch (_: Exception) {} }
        attached = false
    }

    /** 彻底销毁：移除窗口并丢弃视图与缓存状态。 */
    fun destroy() { hide(); view = null; lastText = null; lastUrgent = null }
}
