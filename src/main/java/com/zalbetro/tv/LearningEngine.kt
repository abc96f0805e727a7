package com.zalbetro.tv

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习引擎：按 TimePolicy 的余额、每日上限、休息、就寝时段与家长远程解锁/锁定决定能否使用，
 * 出题、判题、记错题本、闪卡评分，答完一轮计入使用时间。
 */
class LearningEngine(private val context: Context, private val store: LocalStore) {
    private val policy = TimePolicy(store) {
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0) }.getOrDefault(0)
    }
    private val videos = VideoLessons(store)

    @Volatile var exitSnapshot: LearningExitSnapshot? = null
        private set

    private fun n(key: String) = store.get(key, "0").toLongOrNull() ?: 0L
    private fun put(key: String, value: Long) = store.set(key, value.toString())

    private fun perRoundMs(config: JSONObject) = config.optLong("minutesPerRound", 20L).coerceIn(1, 240) * 60_000
    private fun roundSize(config: JSONObject) = config.optInt("questionsPerRound", 5).coerceIn(1, 20)

    /** Earned credit, the free quota and limit adjustments last one day. */
    private fun newDay(config: JSONObject) {
        val today = store.startOfToday().toString()
        if (store.get("today") == today) return
        store.set("today", today)
        put("credit_ms", 0); put("cap_adjust_ms", 0)
        put("free_quota_ms", config.optLong("freeMinutes", 0L).coerceAtLeast(0) * 60_000)
    }

    private fun credit(milliseconds: Long) = put("credit_ms", (n("credit_ms") + milliseconds).coerceAtMost(8 * 3_600_000L))

    /** End of the bedtime window now in force, or null; a holiday counts as a Saturday. */
    private fun bedtimeUntil(config: JSONObject, now: Long): Long? {
        val windows = config.optJSONArray("bedtimes") ?: return null
        val calendar = DeviceClock.calendar(store).apply { timeInMillis = now }
        val day = if (HolidayService.isHoliday(context, calendar)) 6 else calendar.get(Calendar.DAY_OF_WEEK) - 1
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        for (i in 0 until windows.length()) {
            val window = windows.optJSONObject(i) ?: continue
            val start = TimePointsMath.minutes(window.optString("start")) ?: continue
            val end = TimePointsMath.minutes(window.optString("end")) ?: continue
            val days = window.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() } ?: (0..6).toSet()
            if (TimePointsMath.hits(days, start, end, day, minute)) {
                val minutesLeft = (end - minute + 1440) % 1440
                return now + minutesLeft * 60_000L - calendar.get(Calendar.SECOND) * 1000L - calendar.get(Calendar.MILLISECOND)
            }
        }
        return null
    }

    @Synchronized
    fun status(): JSONObject {
        val config = store.config()
        newDay(config)
        val now = System.currentTimeMillis()
        val unlockMs = policy.left("unlock_deadline")
        val lockMs = policy.left("lock_deadline")
        val bedtime = bedtimeUntil(config, now)
        val restMs = if (policy.beforeRest(config) == 0L) policy.restLeft(config) else 0L
        val used = store.usedToday()
        val limit = policy.dailyLimit(config)
        val balance = n("credit_ms") + n("free_quota_ms") + n("boot_quota_ms")
        val remaining = minOf(balance, limit - used).coerceAtLeast(0)
        val feedback = store.countReviews("graded")
        val (reason, until) = when {
            unlockMs > 0 -> "" to now + unlockMs
            lockMs > 0 -> "locked" to now + lockMs
            bedtime != null -> "bedtime" to bedtime
            restMs > 0 -> "rest" to now + restMs
            used >= limit -> "daily" to DeviceClock.calendar(store).apply { timeInMillis = store.startOfToday(); add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
            feedback > 0 -> "feedback" to 0L
            remaining <= 0 -> "timeup" to 0L
            else -> "" to 0L
        }
        val free = reason.isEmpty()
        exitSnapshot = LearningExitSnapshot(free, SystemClock.elapsedRealtime())
        return JSONObject()
            .put("free", free).put("canExit", free).put("reason", reason).put("until", until)
            .put("untilText", if (until > 0) DeviceClock.format(until, store) else "")
            .put("remainingMs", if (unlockMs > 0) unlockMs else remaining).put("usedMs", used)
            .put("limited", config.optBoolean("dailyLimitEnabled", true)).put("limitMs", limit)
            .put("creditMs", n("credit_ms")).put("bootMs", n("boot_quota_ms")).put("freeQuotaMs", n("free_quota_ms"))
            .put("unlockMs", unlockMs).put("lockMs", lockMs).put("restMs", restMs)
            .put("roundsToday", store.roundsDoneToday()).put("pendingReviews", store.countReviews("pending"))
            .put("feedback", feedback).put("allowQuizUnlock", config.optBoolean("allowQuizUnlock", false))
            .put("questionsPerRound", roundSize(config)).put("minutesPerRound", perRoundMs(config) / 60_000)
    }

    /** Time spent in other apps: counted for the day and the rest timer, drawn from boot, free and earned time. */
    @Synchronized
    fun consume(milliseconds: Long) {
        if (milliseconds <= 0) return
        val config = store.config()
        newDay(config)
        store.addUsage(milliseconds)
        policy.consumed(config, milliseconds)
        if (policy.left("unlock_deadline") > 0) return
        var need = milliseconds
        for (key in listOf("boot_quota_ms", "free_quota_ms", "credit_ms")) {
            val taken = need.coerceAtMost(n(key)); put(key, n(key) - taken); need -= taken
        }
    }

    @Synchronized
    fun awake(awake: Boolean) = policy.awake(store.config(), awake)

    private fun activeRound(): JSONObject? =
        store.get("active_round").takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** The question as the page sees it: no answers, except a flashcard's back. */
    private fun publicQuestion(question: JSONObject, mode: String): JSONObject {
        val out = JSONObject(question.toString())
        if (mode == "flashcard") out.put("back", answerText(question))
        listOf("k", "correctIndices", "answers", "modelAnswer", "rubric", "tip").forEach { out.remove(it) }
        return out
    }

    private fun answerText(question: JSONObject): String {
        val options = question.optJSONArray("a") ?: JSONArray()
        return when (question.optString("type", "single")) {
            "multiple" -> question.optJSONArray("correctIndices")?.let { c -> (0 until c.length()).joinToString("、") { options.optString(c.optInt(it)) } }.orEmpty()
            "text" -> question.optJSONArray("answers")?.optString(0).orEmpty()
            "subjective" -> question.optString("modelAnswer")
            else -> options.optString(question.optInt("k"))
        }
    }

    private fun publicRound(round: JSONObject): JSONObject {
        val mode = round.getString("mode")
        val question = round.getJSONObject("question")
        val out = JSONObject().put("id", round.getString("id")).put("mode", mode)
            .put("index", round.getInt("index")).put("total", round.getJSONArray("items").length())
            .put("question", publicQuestion(question, mode))
        if (mode == "flashcard") out.put("labels", SpacedRepetition.previewLabels(store.card(question.getString("id")) ?: SpacedRepetition.State()))
        return JSONObject().put("round", out).put("status", status())
    }

    /** Resumes the unfinished round of this mode, or starts one (a video lesson when the config wants it). */
    @Synchronized
    fun start(mode: String = "quiz"): JSONObject {
        val config = store.config()
        if (mode == "quiz" && videos.wanted(config)) return JSONObject().put("videoLesson", videos.start(config)).put("status", status())
        activeRound()?.takeIf { it.optString("mode") == mode }?.let { return publicRound(it) }
        val items = store.pickQuestions(roundSize(config), System.currentTimeMillis()).map { QuestionOptions.shuffled(it) }
        if (items.isEmpty()) throw IllegalStateException("题库还是空的，请家长先导入题目")
        val round = JSONObject().put("id", UUID.randomUUID().toString()).put("mode", mode)
            .put("items", JSONArray(items)).put("index", 0).put("earnedMs", 0L)
            .put("shareMs", perRoundMs(config) / items.size).put("question", items[0])
        store.set("active_round", round.toString())
        return publicRound(round)
    }

    private fun current(roundId: String): JSONObject {
        val round = activeRound() ?: throw IllegalStateException("没有进行中的题目，请重新开始")
        if (round.getString("id") != roundId) throw IllegalArgumentException("题目已更新，请重新开始")
        return round
    }

    private fun choices(value: JSONArray?): Set<Int> = value?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() } ?: emptySet()

    private fun normalize(text: String) = text.lowercase().replace(Regex("[\\s\\p{P}]"), "")

    /**
     * Checks the current question. Choices and boolean are checked against the key, text against the
     * accepted answers; a subjective answer, a drawing, or a text question without accepted answers
     * becomes a pending review.
     */
    @Synchronized
    fun answer(roundId: String, input: JSONObject): JSONObject {
        val round = current(roundId)
        val question = round.getJSONObject("question")
        val type = question.optString("type", "single")
        val text = input.optString("text").trim()
        val drawing = input.optString("drawing")
        val accepted = question.optJSONArray("answers")
        val review = type == "subjective" || drawing.isNotEmpty() || (type == "text" && (accepted == null || accepted.length() == 0))
        if (review) {
            val id = UUID.randomUUID().toString()
            val stored = if (drawing.isEmpty()) "" else MediaStore.saveDataUrl(store.mediaDir, drawing)
            store.noteReview(JSONObject().put("id", id).put("state", "pending").put("question", question)
                .put("input", JSONObject().put("text", text).put("drawing", stored))
                .put("creditMs", round.getLong("shareMs")).put("createdAt", System.currentTimeMillis()))
            if (GradingService.settings(store).optString("mode") == "") GradingService.enqueue(store, this, id)
            return advance(round, JSONObject().put("pending", true).put("reviewId", id), 0L)
        }
        val correct = when (type) {
            "multiple" -> choices(input.optJSONArray("choices")) == choices(question.optJSONArray("correctIndices"))
            "text" -> (0 until accepted!!.length()).any { normalize(accepted.optString(it)) == normalize(text) && text.isNotEmpty() }
            else -> input.optInt("choice", -1) == question.optInt("k")
        }
        store.recordAnswer(question, correct, "quiz")
        if (!correct) intoWrongBook(question)
        val result = JSONObject().put("correct", correct).put("tip", question.optString("tip")).put("answer", answerText(question))
            .put("k", question.opt("k")).put("correctIndices", question.opt("correctIndices"))
        return advance(round, result, if (correct) round.getLong("shareMs") else 0L)
    }

    /** A wrong answer counts in the wrong book and brings the card back in ten minutes. */
    private fun intoWrongBook(question: JSONObject) {
        val id = question.getString("id")
        store.saveCard(id, SpacedRepetition.next(store.card(id) ?: SpacedRepetition.State(), 1, System.currentTimeMillis()), true)
    }

    /** Rates the current flashcard: again, hard, good or easy. */
    @Synchronized
    fun rate(roundId: String, rating: String): JSONObject {
        val round = current(roundId)
        val quality = mapOf("again" to 1, "hard" to 3, "good" to 4, "easy" to 5)[rating] ?: throw IllegalArgumentException("未知的评分")
        val question = round.getJSONObject("question")
        val id = question.getString("id")
        val step = SpacedRepetition.next(store.card(id) ?: SpacedRepetition.State(), quality, System.currentTimeMillis())
        store.saveCard(id, step, false)
        store.recordAnswer(question, quality >= 3, "flashcard")
        return advance(round, JSONObject().put("correct", quality >= 3).put("dueAt", step.dueAt), if (quality >= 3) round.getLong("shareMs") else 0L)
    }

    /** Moves to the next question; the last one finishes the round and credits what it earned. */
    private fun advance(round: JSONObject, result: JSONObject, earned: Long): JSONObject {
        val items = round.getJSONArray("items")
        val index = round.getInt("index") + 1
        round.put("earnedMs", round.getLong("earnedMs") + earned).put("index", index)
        if (index >= items.length()) {
            store.set("active_round", "")
            credit(round.getLong("earnedMs"))
            store.addRound(round.getLong("earnedMs"), round.getString("mode"))
            return result.put("done", true).put("earnedMs", round.getLong("earnedMs")).put("status", status())
        }
        round.put("question", items.getJSONObject(index))
        store.set("active_round", round.toString())
        return result.put("done", false).put("next", publicRound(round).getJSONObject("round")).put("status", status())
    }

    /** Settles a pending review against the pass score; a pass credits like a right answer. */
    @Synchronized
    fun grade(id: String, score: Double, feedback: String, by: String): JSONObject {
        val review = store.review(id) ?: throw IllegalArgumentException("找不到这条待批改答案")
        if (review.optString("state") != "pending") throw IllegalStateException("这条答案已经批改过了")
        val passed = score >= GradingService.settings(store).optDouble("passScore", 60.0)
        review.put("state", "graded").put("score", score).put("feedback", feedback).put("by", by)
            .put("passed", passed).put("gradedAt", System.currentTimeMillis())
        store.noteReview(review)
        val question = review.getJSONObject("question")
        store.recordAnswer(question, passed, "review")
        if (passed) credit(review.optLong("creditMs"))
        else intoWrongBook(question)
        return review
    }

    /** Graded answers the child has not seen yet; reading them moves them to the seen state. */
    @Synchronized
    fun feedback(): JSONArray {
        val out = JSONArray()
        store.reviews("graded").forEach { store.noteReview(it.put("state", "seen")); out.put(it) }
        return out
    }

    /** Parent or integration control: unlock for some minutes, lock, or adjust today's time. */
    @Synchronized
    fun remote(action: String, minutes: Int, source: String): JSONObject {
        when (action) {
            "unlock" -> { require(minutes in 1..720) { "解锁时长需要为 1–720 分钟" }; store.set("lock_deadline", ""); policy.deadline("unlock_deadline", minutes * 60_000L) }
            "lock" -> { store.set("unlock_deadline", ""); policy.deadline("lock_deadline", minutes.coerceIn(1, 1440) * 60_000L) }
            "adjust" -> policy.adjust(minutes, store.config())
            else -> throw IllegalArgumentException("未知操作")
        }
        Diag.info("Learning", "remote $action $minutes min by $source")
        return status()
    }

    @Synchronized
    fun videoProgress(id: String, playing: Boolean): JSONObject = videos.progress(id, playing)

    /** A completed lesson counts as a round and credits a round's time. */
    @Synchronized
    fun completeVideo(id: String) {
        videos.complete(id)
        val earned = perRoundMs(store.config())
        credit(earned)
        store.addRound(earned, "video")
    }
}
