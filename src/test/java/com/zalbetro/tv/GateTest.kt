/*
 * Runs GateService ticks on the main looper while another app is in front. Usage access is denied,
 * so the foreground app is whatever Foreground.update last named. Music is active, so a media
 * pause can be observed. Used time counts up under a countdown window; at time-up, a WebView gate
 * covers the app, pauses media and remembers the app. Earning time removes the gate and returns to
 * that app. Every service built here is destroyed after the test, so state does not leak into the
 * next one.
 */
package com.zalbetro.tv

import android.app.AppOpsManager
import android.content.Context
import android.media.AudioManager
import android.os.Process
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GateTest {
    private val app get() = TestApp.app
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private val services = ArrayList<ServiceController<GateService>>()
    private fun gateService() = Robolectric.buildService(GateService::class.java).create().also(services::add)

    /** A service left running would read as running in later tests. */
    @After fun stopServices() = services.forEach { it.destroy() }

    @Test
    fun timeInAnotherAppRunsOutThenTheGateCoversItAndEarnedTimeBringsTheAppBack() {
        // One question earns 10 minutes, so a single right answer ends the time-up.
        TestApp.start(JSONObject().put("questionsPerRound", 1).put("minutesPerRound", 10))
        TestApp.bank(TestApp.choice("q"))
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        Foreground.update("com.example.video", "com.example.video.Player")
        val engine = DeviceRuntime.learning
        // 2 minutes of credit. After 30 s, 90 s remain, and the countdown still reads 2 minutes.
        engine.remote("adjust", 2, "test")
        gateService()

        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        // Allows 2 000 ms of slack for tick timing around the 30 000 ms idled.
        assertEquals(30_000.0, engine.status().getLong("usedMs").toDouble(), 2_000.0)
        assertTrue(windows().any { it is TextView && it.text == "剩余 2 分钟" })
        // The countdown window alone does not count as the gate overlay being presented.
        assertFalse(GateService.presentedOverlay())

        var seconds = 0
        // Idles one second at a time, at most 100 s, until the gate's WebView appears. About 90 s
        // of credit are left at this point.
        while (windows().none { it is WebView } && seconds++ < 100) ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("timeup", engine.status().getString("reason"))
        val gate = windows().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(gate).lastLoadedUrl.endsWith("#/quiz"))
        assertTrue(GateService.presentedOverlay())
        assertTrue(MediaPause.active)
        assertEquals("com.example.video", GateService.rememberedActive())

        // A right answer credits 10 minutes. On the next tick, the gate and the media pause are
        // gone and the video app is current again.
        val round = engine.start().getJSONObject("round")
        engine.answer(round.getString("id"), JSONObject().put("choice", TestApp.rightChoice(round.getJSONObject("question"))))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(windows().none { it is WebView })
        assertFalse(MediaPause.active)
        assertEquals("com.example.video", Foreground.current(app))

        // Writes the config straight into the store. The next tick picks up the bedtime and loads
        // the lock route with reason=bedtime.
        DeviceRuntime.store.set("config", JSONObject().put("bedtimes", TestApp.bedtimeAroundNow()).toString())
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(shadowOf(windows().filterIsInstance<WebView>().single()).lastLoadedUrl.endsWith("#/lock?reason=bedtime"))
    }

    /**
     * No credit is added and onboarding is marked done, so the gate is up after the first second
     * of ticks.
     */
    private fun timeUpIn(pkg: String) {
        TestApp.start()
        AdminAuth.setPassword(app, "secret-1"); Prefs.setOnboarded(app, true)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        Foreground.update(pkg, "$pkg.Player")
    }

    @Test
    fun anAnswerTypedOnAnInputPageFromTheGateReachesItsPageAndTheGateCoversTheAppAgain() {
        timeUpIn("com.example.video")
        gateService()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val gate = windows().filterIsInstance<WebView>().single()
        (shadowOf(gate).getJavascriptInterface("SOTVNative") as GateOverlay.Bridge).answerText("", "北京在哪？")
        ShadowLooper.idleMainLooper()
        val input = Robolectric.buildActivity(AnswerInputActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        // While the input screen is in front, the gate window is taken down.
        assertTrue(windows().none { it is WebView })

        input.get().views<android.widget.EditText>().single().setText("北京")
        input.get().click("使用此答案")
        // Polls up to 100 times, sleeping 20 ms and draining the looper each time, until the input
        // activity is finishing.
        repeat(100) { if (!input.get().isFinishing) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        input.pause().stop().destroy()
        // The answer waits on the detached page until the next tick puts the gate back.
        val evaluated = (1..30).mapNotNull { ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); shadowOf(gate).lastEvaluatedJavascript }
        // The same gate WebView gets SOTV_INPUT with the typed text and is added back; no new
        // WebView is created.
        assertTrue(evaluated.any { it.contains("SOTV_INPUT({\"text\":\"北京\"") })
        assertEquals(gate, windows().filterIsInstance<WebView>().single())
    }

    @Test
    fun theQuizScreenInFrontAtTimeUpHoldsTheMediaPauseAcrossTicks() {
        // The quiz screen itself is in front at time-up. The pause is taken once, and lastPauseAt
        // stays the same over three more seconds of ticks.
        timeUpIn("com.example.video")
        val quiz = Robolectric.buildActivity(MainActivity::class.java).setup()
        gateService()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val pausedAt = MediaPause.lastPauseAt
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(MediaPause.active)
        assertEquals(pausedAt, MediaPause.lastPauseAt)
        quiz.pause().stop()
    }
}
