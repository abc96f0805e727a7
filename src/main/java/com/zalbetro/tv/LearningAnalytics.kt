package com.zalbetro.tv

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/** 学习报告：按科目、按题库、最近几天的答题与用时，以及错得最多的题和覆盖率。 */
object LearningAnalytics {
    private const val DAYS = 7

    fun report(store: LocalStore): JSONObject {
        val questions = store.questions()
        val wrong = store.wrongCounts()
        val calendar = DeviceClock.calendar(store).apply { timeInMillis = store.startOfToday(); add(Calendar.DAY_OF_MONTH, -(DAYS - 1)) }
        val first = calendar.timeInMillis
        val days = (DAYS - 1 downTo 0).map { ago ->
            val date = DeviceClock.calendar(store).apply { timeInMillis = store.startOfToday(); add(Calendar.DAY_OF_MONTH, -ago) }
            val key = "%04d-%02d-%02d".format(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH))
            date.timeInMillis to LearningAnalyticsDayBucket(key, if (ago == 0) "今天" else "${date.get(Calendar.MONTH) + 1}/${date.get(Calendar.DAY_OF_MONTH)}", ago)
        }.toMap()
        store.usageSince(first).forEach { (day, used) -> days[day]?.usedMs = used }

        val subjects = LinkedHashMap<String, LearningAnalyticsSubjectStat>()
        val banks = LinkedHashMap<String, LearningAnalyticsBankStat>()
        val coverage = HashMap<String, IntArray>()
        fun subjectOf(name: String) = subjects.getOrPut(name.ifEmpty { "未分类" }) { LearningAnalyticsSubjectStat(name.ifEmpty { "未分类" }) }
        fun bankOf(name: String) = banks.getOrPut(name.ifEmpty { "默认题库" }) { LearningAnalyticsBankStat(name.ifEmpty { "默认题库" }) }
        questions.forEach {
            subjectOf(it.optString("subject")).total++
            bankOf(it.optString("bank")).total++
            coverage.getOrPut(it.optString("subject").ifEmpty { "未分类" }) { IntArray(2) }[1]++
        }
        // All answers ever count toward the subject, bank and coverage figures; the last DAYS fill the buckets.
        val answers = store.answersSince(0)
        val latest = HashMap<String, JSONObject>()
        answers.forEach { answer ->
            val correct = answer.getBoolean("correct")
            latest[answer.getString("questionId")] = answer
            subjectOf(answer.optString("subject")).apply { answered++; if (correct) this.correct++ else this.wrong++ }
            bankOf(answer.optString("bank")).apply { answered++; if (correct) this.correct++ else this.wrong++ }
            days[answer.getLong("day")]?.apply {
                if (answer.optString("kind") == "flashcard") flashcards++ else { answered++; if (correct) this.correct++ }
            }
        }
        val byId = questions.associateBy { it.optString("id") }
        latest.forEach { (id, answer) ->
            val question = byId[id] ?: return@forEach
            bankOf(question.optString("bank")).covered++
            coverage[question.optString("subject").ifEmpty { "未分类" }]?.let { it[0]++ }
            if (answer.getBoolean("correct")) subjectOf(question.optString("subject")).mastered++
        }
        val weak = wrong.mapNotNull { (id, count) -> byId[id]?.let { count.toLong() to it.optString("q") } }
            .sortedWith(LearningAnalyticsSortByFirstDescending()).take(10)

        val subjectOrder = LearningAnalyticsThenByTotalDescending(LearningAnalyticsThenByAccuracy(LearningAnalyticsCompareByWrongDescending()))
        return JSONObject()
            .put("subjects", JSONArray(subjects.values.sortedWith(subjectOrder).map {
                JSONObject().put("subject", it.subject).put("total", it.total).put("answered", it.answered).put("correct", it.correct)
                    .put("wrong", it.wrong).put("mastered", it.mastered).put("accuracy", it.accuracy)
            }))
            .put("banks", JSONArray(banks.values.sortedWith(LearningAnalyticsSortedByTotalDescending()).map {
                JSONObject().put("bank", it.bank).put("total", it.total).put("covered", it.covered).put("answered", it.answered)
                    .put("correct", it.correct).put("wrong", it.wrong).put("accuracy", it.accuracy)
            }))
            .put("days", JSONArray(days.values.map {
                JSONObject().put("date", it.date).put("label", it.label).put("answered", it.answered).put("correct", it.correct)
                    .put("usedMinutes", it.usedMs / 60_000).put("flashcards", it.flashcards)
            }))
            .put("weak", JSONArray(weak.map { JSONObject().put("wrong", it.first).put("q", it.second) }))
            .put("coverage", JSONObject().put("total", questions.size).put("covered", latest.keys.count { it in byId })
                .put("subjects", JSONArray(coverage.entries.sortedWith(CoverageSortedByDescending()).map {
                    JSONObject().put("subject", it.key).put("covered", it.value[0]).put("total", it.value[1])
                })))
    }
}
