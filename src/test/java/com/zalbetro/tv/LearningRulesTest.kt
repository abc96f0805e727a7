/*
 * Exercises the learning engine directly through DeviceRuntime. Subjective answers and unmatched
 * text answers become pending reviews, and their grade decides the credit. The remote commands
 * unlock, lock and adjust are tested, along with the reasons status gives for bedtime, rest and
 * the daily limit. Each test calls TestApp.start first, passing round settings as JSON where
 * needed. It then reads engine.status() after each change, since the reason field is where the
 * rules report what applies.
 */
package com.zalbetro.tv

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LearningRulesTest {
    private val engine get() = DeviceRuntime.learning
    private val store get() = DeviceRuntime.store

    @Test
    fun subjectiveAnswerBecomesAReviewAndAPassingGradeCreditsLikeARightAnswer() {
        TestApp.start(JSONObject().put("questionsPerRound", 1).put("minutesPerRound", 10))
        TestApp.bank(JSONObject().put("id", "s").put("type", "subjective").put("q", "写一句春天的诗").put("modelAnswer", "春眠不觉晓"))
        val round = engine.start().getJSONObject("round")
        // The drawing is given as an inline data URL; the check below shows that the review stores
        // it as a media path instead.
        val result = engine.answer(round.getString("id"), JSONObject().put("text", "春眠不觉晓").put("drawing", "data:image/png;base64,iVBORw0KGgo="))
        assertTrue(result.getBoolean("pending"))
        val review = store.reviews("pending").single()
        assertTrue(MediaStore.isMediaPath(review.getJSONObject("input").getString("drawing")))
        // A pending answer credits nothing until it is graded.
        assertEquals(0L, engine.status().getLong("creditMs"))
        // A grade of 80 credits the full round as configured at start: 10 × 60000 = 600000 ms.
        engine.grade(review.getString("id"), 80.0, "很好", "parent")
        val status = engine.status()
        assertEquals(10 * 60_000L, status.getLong("creditMs"))
        // Grading leaves feedback to show. Status reports feedback until engine.feedback() is
        // read, and after that the reason is empty.
        assertEquals("feedback", status.getString("reason"))
        assertEquals(1, engine.feedback().length())
        assertEquals("", engine.status().getString("reason"))
        // A review can be graded only once, so a second grade fails.
        assertTrue(runCatching { engine.grade(review.getString("id"), 10.0, "", "parent") }.isFailure)
    }

    @Test
    fun failingGradeAndTextAnswersAreCheckedAgainstTheAcceptedOnes() {
        TestApp.start(JSONObject().put("questionsPerRound", 2))
        TestApp.bank(
            JSONObject().put("id", "t1").put("type", "text").put("q", "1+1").put("answers", JSONArray(listOf("二", "2"))),
            JSONObject().put("id", "t2").put("type", "text").put("q", "填空"),
        )
        val round = engine.start().getJSONObject("round")
        var question = round.getJSONObject("question")
        var results = ArrayList<JSONObject>()
        // Each pass answers whichever question is current. For t1 the answer is " 2 " with spaces
        // and must still match the accepted "2". t2 has no accepted answers, so its answer goes to
        // review.
        repeat(2) {
            val r = engine.answer(round.getString("id"), JSONObject().put("text", if (question.getString("id") == "t1") " 2 " else "任意"))
            results.add(r)
            r.optJSONObject("next")?.let { question = it.getJSONObject("question") }
        }
        assertTrue(results.any { it.optBoolean("correct") })
        assertTrue(results.any { it.optBoolean("pending") })
        val review = store.reviews("pending").single()
        // A grade of 30 counts as wrong, adding one to t2's wrong count.
        engine.grade(review.getString("id"), 30.0, "再想想", "parent")
        assertEquals(1, store.wrongCount("t2"))
    }

    @Test
    fun remoteUnlockFreesUntilItEndsAndLockBlocks() {
        TestApp.start()
        assertEquals("timeup", engine.status().getString("reason"))
        // With no credit the engine starts at timeup, and exit is not allowed.
        assertFalse(engine.exitSnapshot!!.canExit)
        val unlocked = engine.remote("unlock", 30, "test")
        assertTrue(unlocked.getBoolean("free"))
        assertTrue(engine.exitSnapshot!!.canExit)
        // Time used while unlocked still counts in usedMs.
        engine.consume(10 * 60_000L)
        assertEquals(10 * 60_000L, engine.status().getLong("usedMs"))
        // Moving 31 minutes passes the 30-minute unlock, so status returns to timeup.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        assertEquals("timeup", engine.status().getString("reason"))
        assertEquals("locked", engine.remote("lock", 15, "test").getString("reason"))
        // Adjusting by 0 minutes fails; over HTTP, IntegrationTest sees the same case as 400.
        assertTrue(runCatching { engine.remote("adjust", 0, "test") }.isFailure)
    }

    @Test
    fun bedtimeWindowRestBreakAndDailyLimitGiveTheirReasons() {
        TestApp.start()
        store.set("config", JSONObject().put("bedtimes", TestApp.bedtimeAroundNow()).toString())
        val bedtime = engine.status()
        assertEquals("bedtime", bedtime.getString("reason"))
        // Going by this check, the window ends between 59 and 60 minutes from now, which leaves
        // room for time passing during the test.
        assertTrue(bedtime.getLong("until") - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)

        // Replacing config drops the bedtimes. Rest starts after 1 minute of watching and lasts 5
        // minutes.
        store.set("config", JSONObject().put("restEnabled", true).put("restWatchMinutes", 1).put("restMinutes", 5).toString())
        // Adjusting by 60 minutes grants credit, so nothing blocks and the reason is empty.
        engine.remote("adjust", 60, "test")
        assertEquals("", engine.status().getString("reason"))
        // Consuming exactly the 1-minute watch limit starts rest, with restMs = 5 × 60000 =
        // 300000.
        engine.consume(60_000L)
        val rest = engine.status()
        assertEquals("rest", rest.getString("reason"))
        assertEquals(5 * 60_000L, rest.getLong("restMs"))

        // The new config has no rest. A daily limit of 1 minute is far below the 60000 + 3600000
        // ms now used, so the reason is daily.
        store.set("config", JSONObject().put("dailyMinutes", 1).toString())
        engine.consume(60 * 60_000L)
        assertEquals("daily", engine.status().getString("reason"))
    }
}
