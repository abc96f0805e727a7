package com.zalbetro.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本机数据：键值设置、题库、答题记录、轮次、错题本（含间隔重复状态）、待批改与每日用时，存于 SQLite。
 */
class LocalStore(context: Context) : SQLiteOpenHelper(context, "sotv.db", null, 1) {
    val mediaDir: File = File(context.filesDir, "media")

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE questions (id TEXT PRIMARY KEY, subject TEXT, bank TEXT, stem TEXT, data TEXT NOT NULL, added INTEGER)")
        db.execSQL("CREATE TABLE answers (id INTEGER PRIMARY KEY AUTOINCREMENT, question_id TEXT, subject TEXT, bank TEXT, correct INTEGER, kind TEXT, day INTEGER, at INTEGER)")
        db.execSQL("CREATE TABLE rounds (id INTEGER PRIMARY KEY AUTOINCREMENT, day INTEGER, at INTEGER, credit_ms INTEGER, source TEXT)")
        db.execSQL("CREATE TABLE cards (question_id TEXT PRIMARY KEY, wrong INTEGER, repetitions INTEGER, interval_days INTEGER, ease REAL, due_at INTEGER)")
        db.execSQL("CREATE TABLE reviews (id TEXT PRIMARY KEY, state TEXT, data TEXT NOT NULL, created INTEGER)")
        db.execSQL("CREATE TABLE usage (day INTEGER PRIMARY KEY, used_ms INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private val db: SQLiteDatabase get() = writableDatabase

    private fun <T> query(sql: String, vararg args: Any?, row: (android.database.Cursor) -> T): List<T> =
        db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { cursor ->
            val out = ArrayList<T>()
            while (cursor.moveToNext()) out.add(row(cursor))
            out
        }

    fun get(key: String, default: String = ""): String =
        query("SELECT value FROM kv WHERE key = ?", key) { it.getString(0) }.firstOrNull() ?: default

    fun set(key: String, value: String) {
        db.insertWithOnConflict("kv", null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The parent's settings; an unreadable value reads as empty so every default applies. */
    fun config(): JSONObject = try { JSONObject(get("config", "{}")) } catch (_: Exception) { JSONObject() }

    fun countQuestions(): Int = query("SELECT COUNT(*) FROM questions") { it.getInt(0) }.first()

    /**
     * Adds or replaces questions by id in one transaction; a blank id gets a new one. Images are
     * stored through MediaStore, so a bad image rejects the whole import.
     */
    fun importQuestions(items: JSONArray): Int {
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            for (i in 0 until items.length()) {
                val item = JSONObject(items.getJSONObject(i).toString())
                item.put("id", item.optString("id").ifBlank { UUID.randomUUID().toString() })
                item.optString("image").takeIf { it.isNotEmpty() }?.let { item.put("image", MediaStore.normalizeImageRef(mediaDir, it)) }
                for (key in listOf("images", "optionImages")) {
                    val images = item.optJSONArray(key) ?: continue
                    item.put(key, JSONArray((0 until images.length()).map { MediaStore.normalizeImageRef(mediaDir, images.optString(it)) }))
                }
                db.insertWithOnConflict("questions", null, ContentValues().apply {
                    put("id", item.getString("id")); put("subject", item.optString("subject")); put("bank", item.optString("bank"))
                    put("stem", item.optString("q")); put("data", item.toString()); put("added", now)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return items.length()
    }

    fun allStems(): List<String> = query("SELECT stem FROM questions") { it.getString(0).orEmpty() }

    /** Questions from the wrong book, most often wrong first, optionally of one subject. */
    fun wrongQuestionsSample(subject: String?, count: Int): List<JSONObject> =
        query(
            "SELECT q.data FROM questions q JOIN cards c ON c.question_id = q.id WHERE c.wrong > 0 AND (? = '' OR q.subject = ?) ORDER BY c.wrong DESC LIMIT ?",
            subject.orEmpty(), subject.orEmpty(), count,
        ) { JSONObject(it.getString(0)) }

    fun review(id: String): JSONObject? =
        query("SELECT data FROM reviews WHERE id = ?", id) { JSONObject(it.getString(0)) }.firstOrNull()

    /** Saves a review under its id, keeping its creation time when it already exists. */
    fun noteReview(review: JSONObject) {
        db.insertWithOnConflict("reviews", null, ContentValues().apply {
            put("id", review.getString("id")); put("state", review.optString("state")); put("data", review.toString())
            put("created", review.optLong("createdAt", System.currentTimeMillis()))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }


    fun question(id: String): JSONObject? =
        query("SELECT data FROM questions WHERE id = ?", id) { JSONObject(it.getString(0)) }.firstOrNull()

    /** Due cards first, then the rest of the wrong book, then any other question at random. */
    fun pickQuestions(count: Int, now: Long): List<JSONObject> =
        query(
            "SELECT q.data FROM questions q LEFT JOIN cards c ON c.question_id = q.id ORDER BY " +
                "CASE WHEN c.due_at <= ? THEN 0 WHEN c.wrong > 0 THEN 1 ELSE 2 END, c.due_at, RANDOM() LIMIT ?",
            now, count,
        ) { JSONObject(it.getString(0)) }

    fun card(questionId: String): SpacedRepetition.State? =
        query("SELECT repetitions, interval_days, ease FROM cards WHERE question_id = ?", questionId) {
            SpacedRepetition.State(it.getInt(0), it.getLong(1), it.getDouble(2))
        }.firstOrNull()

    /** Stores a card's next step; a wrong answer also counts it in the wrong book. */
    fun saveCard(questionId: String, step: SpacedRepetition.Step, wrong: Boolean) {
        db.insertWithOnConflict("cards", null, ContentValues().apply {
            put("question_id", questionId); put("wrong", wrongCount(questionId) + if (wrong) 1 else 0); put("repetitions", step.repetitions)
            put("interval_days", step.intervalDays); put("ease", step.ease); put("due_at", step.dueAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun wrongCount(questionId: String): Int =
        query("SELECT wrong FROM cards WHERE question_id = ?", questionId) { it.getInt(0) }.firstOrNull() ?: 0

    fun recordAnswer(question: JSONObject, correct: Boolean, kind: String) {
        db.insert("answers", null, ContentValues().apply {
            put("question_id", question.optString("id")); put("subject", question.optString("subject")); put("bank", question.optString("bank"))
            put("correct", if (correct) 1 else 0); put("kind", kind); put("day", startOfToday()); put("at", System.currentTimeMillis())
        })
    }

    fun addRound(creditMs: Long, source: String) {
        db.insert("rounds", null, ContentValues().apply {
            put("day", startOfToday()); put("at", System.currentTimeMillis()); put("credit_ms", creditMs); put("source", source)
        })
    }

    fun addUsage(milliseconds: Long) {
        db.execSQL("INSERT OR IGNORE INTO usage (day, used_ms) VALUES (?, 0)", arrayOf<Any>(startOfToday()))
        db.execSQL("UPDATE usage SET used_ms = used_ms + ? WHERE day = ?", arrayOf<Any>(milliseconds, startOfToday()))
    }

    fun usedToday(): Long = query("SELECT used_ms FROM usage WHERE day = ?", startOfToday()) { it.getLong(0) }.firstOrNull() ?: 0L

    fun reviews(state: String): List<JSONObject> =
        query("SELECT data FROM reviews WHERE state = ? ORDER BY created", state) { JSONObject(it.getString(0)) }

    fun countReviews(state: String): Int = query("SELECT COUNT(*) FROM reviews WHERE state = ?", state) { it.getInt(0) }.first()


    fun questions(): List<JSONObject> = query("SELECT data FROM questions ORDER BY added, id") { JSONObject(it.getString(0)) }

    fun deleteQuestion(id: String): Boolean = db.delete("questions", "id = ?", arrayOf(id)) > 0

    /** Deletes media files that no question or review refers to any more. */
    fun pruneMedia(): Int {
        val names = HashSet<String>()
        query("SELECT data FROM questions UNION ALL SELECT data FROM reviews") { it.getString(0) }
            .forEach { MediaStore.collectMediaNamesFromJson(it, names) }
        return MediaStore.pruneUnreferenced(mediaDir, names)
    }

    /** Answers since a day, as {questionId, subject, bank, correct, kind, day, at}. */
    fun answersSince(day: Long): List<JSONObject> =
        query("SELECT question_id, subject, bank, correct, kind, day, at FROM answers WHERE day >= ? ORDER BY at", day) {
            JSONObject().put("questionId", it.getString(0)).put("subject", it.getString(1)).put("bank", it.getString(2))
                .put("correct", it.getInt(3) == 1).put("kind", it.getString(4)).put("day", it.getLong(5)).put("at", it.getLong(6))
        }

    fun usageSince(day: Long): Map<Long, Long> =
        query("SELECT day, used_ms FROM usage WHERE day >= ?", day) { it.getLong(0) to it.getLong(1) }.toMap()

    fun wrongCounts(): Map<String, Int> = query("SELECT question_id, wrong FROM cards WHERE wrong > 0") { it.getString(0) to it.getInt(1) }.toMap()

    /** Midnight of today in the configured time zone. */
    fun startOfToday(): Long = DeviceClock.calendar(this).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun roundsDoneToday(): Int = query("SELECT COUNT(*) FROM rounds WHERE day = ?", startOfToday()) { it.getInt(0) }.first()
}
