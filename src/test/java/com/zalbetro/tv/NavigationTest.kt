/*
 * Checks key handling on the learning screen. While the engine does not allow exit, the
 * accessibility service swallows Home and App Switch on both press and release, and lets Power
 * through. The WebView is also told, through a script containing SOTV_NAVIGATION_BLOCKED. After a
 * remote unlock, Home passes. Separately, five Up presses that the page leaves unhandled open
 * ParentActivity.
 */
package com.zalbetro.tv

import android.view.KeyEvent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun learningScreen(): MainActivity {
        TestApp.start()
        // A parent password and the onboarded flag are set before the activity is built.
        AdminAuth.setPassword(TestApp.app, "secret-1"); Prefs.setOnboarded(TestApp.app, true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun homeIsSwallowedWhileLearningAndPassesOnceTheEngineAllowsExit() {
        val main = learningScreen()
        val watch = Robolectric.buildService(WatchAccessibilityService::class.java).create()
        watch.get().onServiceConnected()
        // Status is read once before any key arrives, so the engine has a current exit state.
        DeviceRuntime.learning.status()
        assertTrue(watch.get().onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        assertTrue(watch.get().onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)))
        assertTrue(watch.get().onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH)))
        assertFalse(watch.get().onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)))
        // The blocked notice reaches the WebView only after the main looper runs.
        ShadowLooper.idleMainLooper()
        val web = main.views<WebView>().single()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("SOTV_NAVIGATION_BLOCKED"))

        DeviceRuntime.learning.remote("unlock", 30, "test")
        assertFalse(watch.get().onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        watch.destroy()
    }

    @Test
    fun fiveQuickUnhandledUpsOpenTheParentScreen() {
        val main = learningScreen()
        val web = main.views<WebView>().single()
        repeat(5) {
            main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
            // Answering null to the page's script means the page did not handle the key, so the
            // activity takes the Up release and counts it.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
            assertTrue(main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)))
        }
        // After the fifth quick Up, ParentActivity is started.
        assertEquals(ParentActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
