/*
 * Runs learning rounds over the local HTTP server through TestApp.call, authenticated by
 * TestApp.device. A quiz round of two questions, one answered right and one wrong, earns half of
 * the 10 configured minutes and puts the wrong one in the wrong book. A flashcard round shows the
 * due card first, with its back side and preview labels. Rating that card good schedules it
 * forward and ends the round.
 */
package com.zalbetro.tv

import com.zalbetro.tv.TestApp.call
import com.zalbetro.tv.TestApp.device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningServerTest {
    @Test
    fun quizRoundThroughTheLocalServerCreditsTimeAndFillsTheWrongBook() {
        TestApp.start(JSONObject().put("questionsPerRound", 2).put("minutesPerRound", 10))
        // Without the device headers the route answers 401.
        assertEquals(401, call("POST", "/api/learning/start", JSONObject()).first)
        val (code, started) = call("POST", "/api/learning/start", JSONObject().put("mode", "quiz"), device)
        assertEquals(200, code)
        val round = started.getJSONObject("round")
        val first = round.getJSONObject("question")
        // The question as sent lacks the k field that stored questions carry.
        assertFalse(first.has("k"))
        assertEquals("timeup", started.getJSONObject("status").getString("reason"))

        val right = call("POST", "/api/learning/answer", JSONObject().put("round", round.getString("id")).put("choice", TestApp.rightChoice(first)), device).second
        assertTrue(right.getBoolean("correct"))
        val second = right.getJSONObject("next").getJSONObject("question")
        // Adding 1 modulo the option count picks a different option: with 2 options and right
        // choice 1, (1 + 1) % 2 = 0.
        val wrongChoice = (TestApp.rightChoice(second) + 1) % second.getJSONArray("a").length()
        val wrong = call("POST", "/api/learning/answer", JSONObject().put("round", round.getString("id")).put("choice", wrongChoice), device).second
        assertFalse(wrong.getBoolean("correct"))
        assertTrue(wrong.getBoolean("done"))
        // One right answer out of two earns 300000 ms, half of the 10-minute round.
        assertEquals(5 * 60_000L, wrong.getLong("earnedMs"))
        assertEquals(1, DeviceRuntime.store.wrongCount(second.getString("id")))
        val status = call("GET", "/api/learning/status", null, device).second
        assertEquals(5 * 60_000L, status.getLong("remainingMs"))
        // Remaining credit makes the status free, and the finished round counts in roundsToday.
        assertTrue(status.getBoolean("free"))
        assertEquals(1, status.getInt("roundsToday"))
    }

    @Test
    fun flashcardsShowPreviewLabelsRateWithSpacedRepetitionAndDueCardsComeFirst() {
        TestApp.start(JSONObject().put("questionsPerRound", 1))
        TestApp.bank(TestApp.choice("a"), TestApp.choice("b"), TestApp.choice("c"))
        val now = System.currentTimeMillis()
        // Card b gets a review state as if it had been rated 4 three days ago; the round must pick
        // it before the unreviewed a and c.
        DeviceRuntime.store.saveCard("b", SpacedRepetition.next(SpacedRepetition.State(), 4, now - 3 * 86_400_000L), false)
        val round = call("POST", "/api/learning/start", JSONObject().put("mode", "flashcard"), device).second.getJSONObject("round")
        assertEquals("b", round.getJSONObject("question").getString("id"))
        assertEquals("乙", round.getJSONObject("question").getString("back"))
        // The labels must equal what previewLabels computes from b's stored state, compared as
        // JSON text.
        assertEquals(SpacedRepetition.previewLabels(DeviceRuntime.store.card("b")!!).toString(), round.getJSONObject("labels").toString())
        val rated = call("POST", "/api/learning/rate", JSONObject().put("round", round.getString("id")).put("rating", "good"), device).second
        assertTrue(rated.getBoolean("done"))
        // A good rating after one earlier review makes repetitions 2 and puts the next due time at
        // least six days out, with one second of slack.
        assertEquals(2, DeviceRuntime.store.card("b")!!.repetitions)
        assertTrue(rated.getLong("dueAt") >= now + 6 * 86_400_000L - 1000)
        // The round is already done, so rating it again gets 400.
        assertEquals(400, call("POST", "/api/learning/rate", JSONObject().put("round", round.getString("id")).put("rating", "good"), device).first)
    }
}
