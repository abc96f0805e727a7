/*
 * One Robolectric test of the video lesson path. With config set to video learning (1 required
 * minute, 15 credited minutes per round), the page bridge's watchLesson starts
 * EducationalVideoActivity with the configured URL. The activity's complete button then grants no
 * credit until enough progress has been reported, and after that it grants one round.
 */
package com.zalbetro.tv

import android.widget.Button
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class VideoLessonTest {
    @Test
    fun pageButtonOpensTheLessonAndCompleteCreditsOnlyAfterTheRequiredMinutes() {
        TestApp.start(JSONObject().put("learningContent", "video").put("videoMinutes", 1).put("minutesPerRound", 15)
            .put("educationalVideos", JSONArray().put("http://127.0.0.1:1/lesson.mp4")))
        AdminAuth.setPassword(TestApp.app, "secret-1"); Prefs.setOnboarded(TestApp.app, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DeviceBridge(main).watchLesson()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("http://127.0.0.1:1/lesson.mp4", intent.getStringExtra("url"))

        val video = Robolectric.buildActivity(EducationalVideoActivity::class.java, intent).create().get()
        val complete = video.views<Button>().first { it.text == "完成学习，领取使用时间" }
        complete.performClick()
        assertTrue(video.texts().contains("请先完成视频学习时长"))
        assertEquals(0L, DeviceRuntime.learning.status().getLong("creditMs"))

        val id = intent.getStringExtra("lessonId")!!
        // 25 progress reports with the shadow clock moved 2.5 s after each, so the last comes 60 s
        // after the first, matching videoMinutes = 1.
        repeat(25) { DeviceRuntime.learning.videoProgress(id, true); ShadowSystemClock.advanceBy(Duration.ofMillis(2500)) }
        complete.performClick()
        assertTrue(video.isFinishing)
        val status = DeviceRuntime.learning.status()
        // The credit is minutesPerRound, 15 × 60,000 ms, not the time spent watching.
        assertEquals(15 * 60_000L, status.getLong("creditMs"))
        assertEquals(1, status.getInt("roundsToday"))
    }
}
