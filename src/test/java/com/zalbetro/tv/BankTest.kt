/*
 * Covers the question bank: importing questions with images, listing them, and deleting them.
 * Covers bank sources, the market assembled from them, and importing a whole bank by URL. Covers
 * the URL rules for sources and the learning report. Imported images become files under the
 * store's media directory, served by the local server at paths that begin with MediaStore.PREFIX.
 * Deleting a question removes its file. standIn supplies the HTTP base that holds banks/index.json
 * and serves files written under its data directory.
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
class BankTest {
    @get:Rule val standIn = StandInRule()

    private fun parent(): Map<String, String> {
        TestApp.start()
        AdminAuth.setPassword(TestApp.app, "secret-1")
        return mapOf("Authorization" to "Bearer " + call("POST", "/api/auth/login", JSONObject().put("password", "secret-1")).second.getString("token"))
    }

    @Test
    fun parentImportsListsAndDeletesQuestionsWithTheirImagesAndImportsABankFromASource() {
        val parent = parent()
        // A data-URL image is not kept inline. The list later shows a media path, and the file
        // named by that path exists.
        val question = TestApp.choice("pic").put("image", "data:image/png;base64,iVBORw0KGgo=")
        // One item with an ftp image URL makes the whole import fail with 400.
        assertEquals(400, call("POST", "/api/admin/questions/import", JSONObject().put("items", JSONArray().put(TestApp.choice("x").put("image", "ftp://nope"))), parent).first)
        // Uses the long keys id/stem/options/answerIndex. The stored record carries answerIndex 1
        // under "k", and its stem shows up among allStems.
        val longKeys = JSONObject().put("id", "long").put("stem", "长键题").put("options", JSONArray(listOf("对", "错"))).put("answerIndex", 1)
        assertEquals(2, call("POST", "/api/admin/questions/import", JSONObject().put("items", JSONArray().put(question).put(longKeys)), parent).second.getInt("imported"))
        assertEquals(1, DeviceRuntime.store.question("long")!!.getInt("k"))
        assertTrue(DeviceRuntime.store.allStems().contains("长键题"))
        val listed = call("GET", "/api/admin/questions", null, parent).second.getJSONArray("items")
        val image = (0 until listed.length()).map { listed.getJSONObject(it) }.single { it.getString("id") == "pic" }.getString("image")
        val media = java.io.File(DeviceRuntime.store.mediaDir, image.removePrefix(MediaStore.PREFIX))
        assertTrue(media.isFile)
        // The stored image is reachable over plain HTTP on the local server's port.
        assertEquals(200, (java.net.URL("http://127.0.0.1:${TestApp.port}$image").openConnection() as java.net.HttpURLConnection).responseCode)
        assertTrue(call("DELETE", "/api/admin/questions/pic", null, parent).second.getBoolean("deleted"))
        assertTrue(!media.exists())

        val index = "${standIn.base}/banks/index.json"
        // The second add repeats the URL without a name and is still refused as a duplicate.
        call("POST", "/api/admin/market/sources", JSONObject().put("name", "本机").put("url", index), parent)
        assertEquals("这个地址已经添加过了", call("POST", "/api/admin/market/sources", JSONObject().put("url", index), parent).second.getString("error"))
        val market = call("GET", "/api/admin/market", null, parent).second
        val banks = market.getJSONArray("banks")
        // The index lists two banks. The first failed source is one the test never added, so it
        // was already configured and is unreachable here.
        assertEquals(2, banks.length())
        assertEquals("官方题库", market.getJSONArray("failed").getJSONObject(0).getString("source"))
        val math = (0 until banks.length()).map { banks.getJSONObject(it) }.single { it.getString("name") == "math-basics" }
        val before = DeviceRuntime.store.countQuestions()
        // Importing by a bank's URL adds exactly the count the market listed for it.
        val imported = call("POST", "/api/admin/market/import", JSONObject().put("url", math.getString("url")), parent).second
        assertEquals(math.getInt("count"), imported.getInt("imported"))
        assertEquals(before + math.getInt("count"), DeviceRuntime.store.countQuestions())
        // Removing the added source leaves one: the one that was there before.
        assertEquals(1, call("POST", "/api/admin/market/sources/remove", JSONObject().put("url", index), parent).second.getJSONArray("sources").length())
    }

    @Test
    fun bankSourcesMustBeHttpsUnlessLocalAndCarryNoCredentials() {
        TestApp.start()
        val store = DeviceRuntime.store
        assertEquals("公网地址必须用 https；局域网地址可以用 http", runCatching { BankMarket.addSource(store, "", "http://example.com/index.json") }.exceptionOrNull()?.message)
        assertEquals("地址里不能带用户名密码", runCatching { BankMarket.addSource(store, "", "https://a:b@example.com/i.json") }.exceptionOrNull()?.message)
        java.io.File(standIn.data, "files").apply { mkdirs() }.resolve("page.txt").writeText("<html>")
        assertEquals("这个地址返回的不是题库 JSON", runCatching { BankMarket.json("${standIn.base}/files/page.txt") }.exceptionOrNull()?.message)
        assertEquals("服务器返回 HTTP 404", runCatching { BankMarket.json("${standIn.base}/banks/none.json") }.exceptionOrNull()?.message)
    }

    @Test
    fun reportOrdersSubjectsByWrongThenAccuracyAndCountsTheDays() {
        // Four questions per round, so a single round covers all four questions in the bank.
        TestApp.start(JSONObject().put("questionsPerRound", 4))
        TestApp.bank(TestApp.choice("m1"), TestApp.choice("m2"), TestApp.choice("c1").put("subject", "语文"), TestApp.choice("e1").put("subject", "英语"))
        val engine = DeviceRuntime.learning
        val round = engine.start().getJSONObject("round")
        var question = round.getJSONObject("question")
        repeat(4) {
            val right = TestApp.rightChoice(question)
            val wrong = question.getString("id") == "m1" || question.getString("id") == "c1"
            // For a wrong answer, (right + 1) % 3 picks a different index: right 2 gives 0. m1 and
            // c1 are answered wrong.
            val result = engine.answer(round.getString("id"), JSONObject().put("choice", if (wrong) (right + 1) % 3 else right))
            // Each answer's "next" carries the following question. After the last answer there is
            // none, and question stays as it was.
            result.optJSONObject("next")?.let { question = it.getJSONObject("question") }
        }
        // 5 × 60 000 ms of usage, which the report shows as 5 used minutes today.
        DeviceRuntime.store.addUsage(5 * 60_000L)
        val report = LearningAnalytics.report(DeviceRuntime.store)
        val subjects = report.getJSONArray("subjects")
        // Equal wrong counts: the lower accuracy first.
        assertEquals(listOf("语文", "数学", "英语"), (0 until subjects.length()).map { subjects.getJSONObject(it).getString("subject") })
        // 语文 has 1 wrong of 1 (0%), 数学 has 1 wrong of 2 (50%), and 英语 has 0 wrong. So 数学 sits
        // second with accuracy 50.
        assertEquals(50, subjects.getJSONObject(1).getInt("accuracy"))
        // Index 6 of days is today, and it counts all 4 answers, 2 of them right.
        val today = report.getJSONArray("days").getJSONObject(6)
        assertEquals("今天", today.getString("label"))
        assertEquals(4, today.getInt("answered"))
        assertEquals(2, today.getInt("correct"))
        assertEquals(5, today.getInt("usedMinutes"))
        // All four questions were answered once. The two weak entries match the two wrong answers.
        assertEquals(4, report.getJSONObject("coverage").getInt("covered"))
        assertEquals(2, report.getJSONArray("weak").length())
    }
}
