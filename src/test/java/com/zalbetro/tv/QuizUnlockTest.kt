/*
 * Checks the parent-password unlock on the bedtime lock page, through both DeviceBridge and the
 * GateOverlay bridge. Both expose quizUnlock with the same string-to-JSON signature, so one loop
 * tests both. While allowQuizUnlock is unset, each bridge answers disabled. Once it is set, a
 * wrong password answers wrong, and the right one unlocks with more than 29 minutes left.
 */
package com.zalbetro.tv

import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class QuizUnlockTest {
    /**
     * Passes the password to the bridge method and parses its JSON reply.
     */
    private fun unlock(bridge: (String) -> String, password: String) = JSONObject(bridge(password))

    @Test
    fun lockPageUnlocksForHalfAnHourWithTheParentPasswordOnlyWhenAllowed() {
        TestApp.start()
        AdminAuth.setPassword(TestApp.app, "secret-1"); Prefs.setOnboarded(TestApp.app, true)
        DeviceRuntime.store.set("config", JSONObject().put("bedtimes", TestApp.bedtimeAroundNow()).toString())
        val gate = Robolectric.buildActivity(GateActivity::class.java, android.content.Intent().putExtra("reason", "bedtime")).setup().get()
        // The reason extra is carried into the lock page route as a query parameter.
        assertTrue(shadowOf(gate.views<WebView>().single()).lastLoadedUrl.endsWith("#/lock?reason=bedtime"))
        val page = DeviceBridge(gate, false, gate.views<WebView>().single())
        val overlay = GateOverlay(TestApp.app, GateOverlay.applicationWindowType()).Bridge()
        for (bridge in listOf<(String) -> String>(page::quizUnlock, overlay::quizUnlock)) {
            assertEquals("disabled", unlock(bridge, "secret-1").getString("error"))
        }
        DeviceRuntime.store.set("config", JSONObject().put("bedtimes", TestApp.bedtimeAroundNow()).put("allowQuizUnlock", true).toString())
        // askParentPassword starts AnswerInputActivity once the main looper runs; the test checks
        // only that the activity starts.
        page.askParentPassword()
        ShadowLooper.idleMainLooper()
        val input = shadowOf(gate).nextStartedActivity
        assertEquals(AnswerInputActivity::class.java.name, input.component?.className)
        // Left unanswered, the input page frees the single input slot for later tests.
        Robolectric.buildActivity(AnswerInputActivity::class.java, input).setup().destroy()
        ShadowLooper.idleMainLooper()
        for (bridge in listOf<(String) -> String>(page::quizUnlock, overlay::quizUnlock)) {
            assertEquals("wrong", unlock(bridge, "secret-2").getString("error"))
            val ok = unlock(bridge, "secret-1")
            assertTrue(ok.getBoolean("ok"))
            assertTrue(ok.getJSONObject("status").getLong("unlockMs") > 29 * 60_000L)
            // Locking again after each success restores the locked state, so the overlay bridge
            // starts from the same point as the page bridge.
            DeviceRuntime.learning.remote("lock", 1, "test")
        }
    }
}
