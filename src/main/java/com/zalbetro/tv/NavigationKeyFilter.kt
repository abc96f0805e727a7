/*
 * Decides whether Home and app-switch key presses are consumed: blocked() is asked on a press's
 * first down event, and that answer is kept per device and key code.
 */
package com.zalbetro.tv

import android.view.KeyEvent

class NavigationKeyFilter(private val blocked: () -> Boolean) {
    private val presses = mutableMapOf<Key, Boolean>()

    fun handle(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_HOME && event.keyCode != KeyEvent.KEYCODE_APP_SWITCH) return false
        val key = Key(event.deviceId, event.keyCode)
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> when {
                // Repeats and the matching up event reuse the stored answer, so one press is
                // consumed either entirely or not at all.
                event.repeatCount == 0 -> blocked().also { presses[key] = it }
                presses[key] == true -> true
                else -> false
            }
            KeyEvent.ACTION_UP -> presses.remove(key) == true
            else -> false
        }
    }

    fun reset() = presses.clear()

    private data class Key(val deviceId: Int, val keyCode: Int)
}
