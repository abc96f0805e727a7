/*
 * Covers subjective answers, which become reviews, and the ways they are graded. A parent can
 * grade a review through the admin routes, and the child then sees the feedback and the credit.
 * Alternatively, AI grading calls the chat endpoint under standIn.base/v1 in the background, so
 * the tests poll the store's review state. The tests also cover checking grading settings before
 * they are saved, and generating question drafts that skip stems already in the bank. parent()
 * sets one question per round worth 10 minutes, so a passing grade credits 600 000 ms.
 */
package com.zalbetro.tv

import com.zalbetro.tv.TestApp.call
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradingTest {
    /**
     * The rule gets the same key that aiSettings sends as apiKey.
     */
    @get:Rule val standIn = StandInRule("--key", "sk-test")

    private fun parent(): Map<String, String> {
        TestApp.start(JSONObject().put("questionsPerRound", 1).put("minutesPerRound", 10))
        AdminAuth.setPassword(TestApp.app, "secret-1")
        return mapOf("Authorization" to "Bearer " + call("POST", "/api/auth/login", JSONObject().put("password", "secret-1")).second.getString("token"))
    }

    /**
     * Banks a single subjective question, answers it in a fresh round with text and an optional
     * drawing, and returns the reviewId of the review it creates.
     */
    private fun answerSubjective(text: String, drawing: String = ""): String {
        TestApp.bank(JSONObject().put("id", "s").put("type", "subjective").put("q", "光合作用需要什么？").put("modelAnswer", "阳光、水和二氧化碳"))
        val round = DeviceRuntime.learning.start().getJSONObject("round")
        return DeviceRuntime.learning.answer(round.getString("id"), JSONObject().put("text", text).put("drawing", drawing)).getString("reviewId")
    }

    /**
     * mode is left empty. Posting these settings is enough to make later answers go through the
     * endpoint.
     */
    private fun aiSettings(vision: Boolean = false) = JSONObject().put("mode", "").put("endpoint", "${standIn.base}/v1")
        .put("model", "standin-chat").put("apiKey", "sk-test").put("vision", vision)

    @Test
    fun parentGradesAPendingReviewAndTheChildSeesTheFeedback() {
        val parent = parent()
        val id = answerSubjective("阳光和水", "data:image/png;base64,iVBORw0KGgo=")
        val pending = call("GET", "/api/admin/reviews", null, parent).second.getJSONArray("items").getJSONObject(0)
        assertEquals("光合作用需要什么？", pending.getJSONObject("question").getString("q"))
        assertEquals("阳光和水", pending.getJSONObject("input").getString("text"))
        // The drawing is stored as a media path, not kept as the data URL it was sent as.
        assertTrue(MediaStore.isMediaPath(pending.getJSONObject("input").getString("drawing")))
        // A score of 120 is out of range and refused. A score of 90 with feedback grades the
        // review, credits 10 minutes and sets the status reason to feedback.
        assertEquals(400, call("POST", "/api/admin/reviews/grade", JSONObject().put("id", id).put("score", 120), parent).first)
        call("POST", "/api/admin/reviews/grade", JSONObject().put("id", id).put("score", 90).put("feedback", "还有二氧化碳"), parent)
        val status = call("GET", "/api/learning/status", null, TestApp.device).second
        assertEquals("feedback", status.getString("reason"))
        assertEquals(10 * 60_000L, status.getLong("creditMs"))
        val seen = call("GET", "/api/learning/feedback", null, TestApp.device).second.getJSONArray("items").getJSONObject(0)
        assertEquals("还有二氧化碳", seen.getString("feedback"))
    }

    @Test
    fun aiModeGradesThroughTheEndpointButLeavesADrawingWithoutVisionToTheParent() {
        val parent = parent()
        assertEquals(200, call("POST", "/api/admin/grading", aiSettings(), parent).first)
        val id = answerSubjective("阳光、水和二氧化碳")
        // Grading runs off the test thread, so this waits up to about 100 × 100 ms for the state
        // to become graded.
        repeat(100) { if (DeviceRuntime.store.review(id)!!.optString("state") == "graded") return@repeat; Thread.sleep(100) }
        val graded = DeviceRuntime.store.review(id)!!
        assertEquals("graded", graded.getString("state"))
        assertEquals(100.0, graded.getDouble("score"), 0.0)
        assertEquals(10 * 60_000L, DeviceRuntime.learning.status().getLong("creditMs"))

        // With vision false, a drawing-only answer is not sent for AI grading. The review stays
        // pending with feedback saying a parent or a vision model must grade it.
        val drawn = answerSubjective("", "data:image/png;base64,iVBORw0KGgo=")
        repeat(100) { if (DeviceRuntime.store.review(drawn)!!.optString("feedback").isNotEmpty()) return@repeat; Thread.sleep(100) }
        val left = DeviceRuntime.store.review(drawn)!!
        assertEquals("pending", left.getString("state"))
        assertEquals("手写答案需要图像模型，请由家长批改或配置支持图像的模型", left.getString("feedback"))
    }

    @Test
    fun aModelThatRefusesResponseFormatIsAskedAgainWithoutIt() {
        val parent = parent()
        // This model refuses response_format. The review still reaches graded because the request
        // is repeated without it.
        call("POST", "/api/admin/grading", aiSettings().put("model", "standin-plain"), parent)
        val id = answerSubjective("阳光、水和二氧化碳")
        repeat(100) { if (DeviceRuntime.store.review(id)!!.optString("state") == "graded") return@repeat; Thread.sleep(100) }
        assertEquals("graded", DeviceRuntime.store.review(id)!!.getString("state"))
    }

    @Test
    fun gradingSettingsAreCheckedBeforeTheyAreSaved() {
        val parent = parent()
        // Returns the route's error text, or an empty string when there is none.
        fun error(body: JSONObject) = call("POST", "/api/admin/grading", body, parent).second.optString("error")
        assertEquals("请选择家长批改或 AI 批改", error(JSONObject().put("mode", "robot")))
        assertEquals("及格分需要为 1–100", error(JSONObject().put("passScore", 0)))
        // A public host over plain http is refused. http is accepted only for LAN addresses.
        assertEquals("公网接口需要使用 HTTPS；http 只允许局域网地址（如本地 Ollama）", error(aiSettings().put("endpoint", "http://example.com/v1")))
        val models = call("POST", "/api/admin/grading/models", aiSettings(), parent).second.getJSONArray("items")
        assertEquals("standin-chat", models.getString(0))
        // None of the bodies above was saved, and listing models saves nothing either, so the mode
        // is still manual.
        assertEquals("manual", GradingService.settings(DeviceRuntime.store).getString("mode"))
    }

    @Test
    fun generatedDraftsAreSavedIntoTheBankAndStemsAlreadyThereAreSkipped() {
        val parent = parent()
        call("POST", "/api/admin/grading", aiSettings(), parent)
        val request = JSONObject().put("topic", "乘法口诀").put("count", 3).put("types", JSONArray().put("text"))
        val drafts = call("POST", "/api/admin/questions/generate", request, parent).second.getJSONArray("items")
        assertTrue(drafts.length() > 0)
        val before = DeviceRuntime.store.countQuestions()
        // Drafts import as they come back from generate, one question per draft.
        assertEquals(drafts.length(), call("POST", "/api/admin/questions/import", JSONObject().put("items", drafts), parent).second.getInt("imported"))
        assertEquals(before + drafts.length(), DeviceRuntime.store.countQuestions())

        DeviceRuntime.store.importQuestions(JSONArray().put(JSONObject().put("id", "known").put("type", "text").put("q", drafts.getJSONObject(0).getString(""))))
        // After the known question is imported, the same request reports one duplicate and returns
        // one draft fewer.
        val again = call("POST", "/api/admin/questions/generate", request, parent).second
        assertEquals(1, again.getInt("duplicates"))
        assertEquals(drafts.length() - 1, again.getJSONArray("items").length())
    }
}
