/*
 * Covers the parent gate in ParentActivity and the lockout in AdminAuth. submit types a password
 * and taps verify. It then checks up to 100 times, 50 ms apart, for the button to drop its busy
 * label, idling the main looper between checks because the result arrives later. Five wrong
 * passwords lock out even the right one until a minute passes. An opened pair page asks again
 * after more than a minute in the background.
 */
package com.zalbetro.tv

import android.webkit.WebView
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ParentTest {
    private fun submit(activity: ParentActivity, password: String) {
        activity.views<EditText>().single().setText(password)
        activity.click("验证并打开连接页")
        repeat(100) { if (activity.views<android.widget.Button>().none { it.text == "正在验证…" }) return; Thread.sleep(50); ShadowLooper.idleMainLooper() }
    }

    @Test
    fun parentVerifiesToOpenThePairPageWhichRelocksAfterAMinuteAway() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        AdminAuth.setPassword(TestApp.app, "secret-1")
        val controller = Robolectric.buildActivity(ParentActivity::class.java).setup()
        val parent = controller.get()
        assertTrue(parent.requiresParentVerification)
        submit(parent, "wrong-pass")
        // One wrong password shows the message that warns of the five-try limit.
        assertTrue(parent.texts().contains("密码错误，连续错误 5 次后需等待一分钟"))
        submit(parent, "secret-1")
        val web = parent.views<WebView>().single()
        // The right password loads the page at the #/pair route and clears the verification flag.
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("#/pair"))
        assertFalse(parent.requiresParentVerification)

        controller.pause().stop()
        // After more than 60 seconds stopped, the screen shows the password field again on return.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        controller.restart().resume()
        assertEquals(1, parent.views<EditText>().size)
        assertTrue(parent.requiresParentVerification)
    }

    @Test
    fun fiveWrongPasswordsLockTheRightOneOutForAMinute() {
        AdminAuth.setPassword(TestApp.app, "secret-1")
        // The five failures start the lockout, so the sixth attempt fails even with the right
        // password; 61 seconds later it succeeds.
        repeat(5) { assertFalse(AdminAuth.verify(TestApp.app, "wrong-pass")) }
        assertFalse(AdminAuth.verify(TestApp.app, "secret-1"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertTrue(AdminAuth.verify(TestApp.app, "secret-1"))
    }
}
