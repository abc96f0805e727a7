/*
 * Tests LocalStore on its own against the Robolectric application: seeding from assets, importing
 * questions, key-value settings with daily counters, and the wrong-answer book with question
 * picking. q builds a minimal two-option question with k 0 and subject 数学 unless another subject
 * is given.
 */
package com.zalbetro.tv

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val store = LocalStore(RuntimeEnvironment.getApplication())
    private fun q(id: String, subject: String = "数学") = JSONObject().put("id", id).put("subject", subject).put("q", "stem $id").put("a", JSONArray(listOf("x", "y"))).put("k", 0)

    @Test
    fun seedsOnlyAnEmptyStoreFromBothKeyShapes() {
        SeedAssets.ensureQuestions(RuntimeEnvironment.getApplication(), store)
        val seeded = store.countQuestions()
        assertTrue(seeded >= 8)
        assertTrue(store.allStems().contains("一个正方形的边长是 4 厘米，它的周长是多少厘米？"))
        // seed-math-3 must come out with its answer index 2.
        assertEquals(2, store.question("seed-math-3")!!.getInt("k"))
        // A second seeding of a store that is no longer empty adds nothing, so the count stays the
        // same.
        SeedAssets.ensureQuestions(RuntimeEnvironment.getApplication(), store)
        assertEquals(seeded, store.countQuestions())
    }

    @Test
    fun importReplacesByIdStoresImagesAndRejectsABadImageWhole() {
        // The question with an empty id is stored too, which the count of 2 below confirms.
        store.importQuestions(JSONArray().put(q("a")).put(q("")))
        // Re-importing a replaces it by id instead of adding it. Its inline image is saved to
        // media, and the question keeps only the path.
        store.importQuestions(JSONArray().put(q("a").put("q", "changed").put("image", "data:image/png;base64,iVBORw0KGgo=")))
        assertEquals(2, store.countQuestions())
        val image = store.question("a")!!.getString("image")
        assertTrue(MediaStore.isMediaPath(image))
        assertTrue(store.allStems().contains("changed"))
        val bad = runCatching { store.importQuestions(JSONArray().put(q("b")).put(q("c").put("image", "ftp://x"))) }
        assertTrue(bad.isFailure)
        assertEquals(2, store.countQuestions())
    }

    @Test
    fun keyValuesConfigAndDailyCounters() {
        assertEquals("d", store.get("missing", "d"))
        store.set("k", "v"); store.set("k", "w")
        assertEquals("w", store.get("k"))
        // A config value that is not JSON reads back as an empty object.
        store.set("config", "not json")
        assertEquals(0, store.config().length())
        // usedToday sums only usage, 1000 + 2000 = 3000; the round's 60000 does not count toward
        // it.
        store.addRound(60_000, "quiz"); store.addUsage(1_000); store.addUsage(2_000)
        assertEquals(1, store.roundsDoneToday())
        assertEquals(3_000, store.usedToday())
    }

    @Test
    fun wrongBookOrdersAndFiltersAndDueCardsComeFirst() {
        store.importQuestions(JSONArray().put(q("m1")).put(q("m2")).put(q("c1", "语文")).put(q("fresh")))
        val now = System.currentTimeMillis()
        val due = SpacedRepetition.next(SpacedRepetition.State(), 1, now - 3_600_000)
        store.saveCard("m1", due, true)
        // m2 is saved with the flag twice and m1 once, and the sample lists m2 first.
        store.saveCard("m2", due, true); store.saveCard("m2", due, true)
        store.saveCard("c1", SpacedRepetition.next(SpacedRepetition.State(), 5, now), false)
        assertEquals(listOf("m2", "m1"), store.wrongQuestionsSample("数学", 8).map { it.getString("id") })
        // c1 was saved without the flag, so the 语文 filter finds nothing, and with no filter only
        // m1 and m2 appear.
        assertEquals(0, store.wrongQuestionsSample("语文", 8).size)
        assertEquals(2, store.wrongQuestionsSample(null, 8).size)
        // Asked for two questions, picking returns m1 and m2, which were scheduled from an hour
        // ago, ahead of c1 and fresh.
        assertEquals(setOf("m1", "m2"), store.pickQuestions(2, now).map { it.getString("id") }.toSet())
    }
}
