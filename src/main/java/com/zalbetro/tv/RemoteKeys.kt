/*
 * Turns remote key events into calls on the page's TV object, and counts up-presses the page
 * leaves unhandled so five quick ones call openParent.
 */
package com.zalbetro.tv

import android.os.SystemClock
import android.view.KeyEvent
import android.webkit.WebView

/**
 * 遥控器方向键、确认键和返回键的统一处理。其余按键返回 false，不在此处理。
 */
class RemoteKeys(
    private val openParent: () -> Unit,
) {
    private var lastUp = 0L
    private var upCount = 0

    fun handle(web: WebView?, event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val call = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "move('up')"
            KeyEvent.KEYCODE_DPAD_DOWN -> "move('down')"
            KeyEvent.KEYCODE_DPAD_LEFT -> "move('left')"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "move('right')"
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> "select()"
            KeyEvent.KEYCODE_BACK -> "back()"
            else -> return false
        }
        // Key-up and repeat events for these keys are still consumed so they never reach default
        // handling; select and back fire once per press, while arrows may repeat.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        if (event.repeatCount > 0 && (call == "select()" || call == "back()")) return true
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && event.repeatCount == 0) upCount = 0
        web ?: run {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) countUp(event)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // The page's result arrives later as a JSON string; anything but true, including a
            // missing TV object, counts the press.
            web.evaluateJavascript("window.TV?TV.move('up'):null") { result ->
                if (result != "true") countUp(event)
            }
        } else web.evaluateJavascript("window.TV&&TV.$call", null)
        return true
    }

    // 900ms 内连按 5 次上键（网页未处理时）打开家长入口
    private fun countUp(event: KeyEvent) {
        if (event.repeatCount > 0) return
        val now = SystemClock.elapsedRealtime()
        // The 900 ms limit applies to each gap between presses, not to the total: presses at 0,
        // 500, 1000, 1500 and 2000 ms reach five.
        upCount = if (now - lastUp < 900) upCount + 1 else 1
        lastUp = now
        if (upCount >= 5) {
            upCount = 0
            openParent()
        }
    }
}
