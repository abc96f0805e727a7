/*
 * Decides whether a learning round should be a video lesson, then creates or resumes one lesson
 * per day, stored as JSON under "video_lesson" in LocalStore. Callers use the returned id in
 * order: start, then progress repeatedly, then complete. Watched time is credited from the
 * monotonic SystemClock.elapsedRealtime gaps between progress reports. Completing a lesson clears
 * it and advances "video_sequence", so the next fresh lesson takes the next configured URL. The
 * companion's open asks DeviceRuntime.learning.start for a "videoLesson" and launches
 * EducationalVideoActivity with its id and url.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VideoLessons(private val store: LocalStore) {
    fun wanted(config: JSONObject): Boolean {
        val mode = config.optString("learningContent", "quiz")
        // In "alternate" mode, video is chosen when the rounds done today are even: 0, 2 or 4 give
        // video, while 1 or 3 do not.
        return mode == "video" || (mode == "alternate" && store.roundsDoneToday() % 2 == 0)
    }

    fun start(config: JSONObject): JSONObject {
        // The minutes are clamped to 1..30, so 45 becomes 30 (1,800,000 ms), and a missing value
        // gives 1 minute (60,000 ms).
        val required = config.optLong("videoMinutes", 1).coerceIn(1, 30) * 60000L
        val videos = config.optJSONArray("educationalVideos") ?: JSONArray()
        require(videos.length() > 0) { "请先由家长添加公益视频地址" }

        // A blank or unparsable saved state becomes null, so a fresh lesson is built instead of an
        // exception being thrown.
        val saved = store.get("video_lesson").let { raw ->
            runCatching { if (raw.isBlank()) null else JSONObject(raw) }.getOrNull()
        }
        // Resume today's lesson if its video is still in the configured list
        val lesson = if (saved != null && saved.optLong("day") == store.startOfToday() && inList(saved.optString("url"), videos)) {
            // A resumed lesson takes the current requirement, and watched time is clamped to it:
            // with 3 minutes watched and the requirement lowered to 2, watchedMs becomes 120,000.
            // Resetting playing and tick means time spent away is not credited.
            saved.put("requiredMs", required)
                .put("watchedMs", saved.optLong("watchedMs").coerceIn(0, required))
                .put("playing", false).put("tick", SystemClock.elapsedRealtime())
        } else {
            store.set("video_lesson", "")
            // The sequence wraps over the list, so sequence 5 with 3 videos picks index 2.
            val sequence = store.get("video_sequence", "0").toIntOrNull() ?: 0
            JSONObject().put("id", UUID.randomUUID().toString())
                .put("url", videos.getString(sequence % videos.length()))
                .put("requiredMs", required).put("watchedMs", 0).put("playing", false)
                .put("tick", SystemClock.elapsedRealtime()).put("day", store.startOfToday())
        }
        store.set("video_lesson", lesson.toString())
        return public(lesson)
    }

    private fun inList(url: String, urls: JSONArray) = (0 until urls.length()).any { urls.optString(it) == url }

    fun progress(id: String, playing: Boolean): JSONObject {
        val lesson = store.get("video_lesson").let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            ?: return expired()
        if (lesson.optString("id") != id || lesson.optLong("day") != store.startOfToday()) return expired()
        val now = SystemClock.elapsedRealtime()
        // Credit at most 2.5 s of playback per report
        val delta = (now - lesson.optLong("tick")).coerceIn(0, 2500)
        // The elapsed interval is credited only if the previous report said playing, because each
        // interval belongs to the state that was reported at its start.
        if (lesson.optBoolean("playing")) {
            lesson.put("watchedMs", minOf(lesson.optLong("requiredMs"), lesson.optLong("watchedMs") + delta))
        }
        lesson.put("playing", playing).put("tick", now)
        store.set("video_lesson", lesson.toString())
        return public(lesson)
    }

    fun complete(id: String) {
        // This sends a final report with playing false, which credits the last interval if
        // playback was running.
        val state = progress(id, false)
        if (state.optBoolean("expired")) throw IllegalArgumentException("视频任务已更新，请重新开始")
        if (state.optLong("remainingSeconds") != 0L) throw IllegalArgumentException("请先完成视频学习时长")
        store.set("video_lesson", "")
        val sequence = store.get("video_sequence", "0").toIntOrNull() ?: 0
        // The counter advances only on a successful completion, so an abandoned lesson keeps the
        // same URL for the next fresh start.
        store.set("video_sequence", (sequence + 1).toString())
    }

    // Durations are rounded up to whole seconds
    private fun public(lesson: JSONObject) = JSONObject()
        .put("id", lesson.getString("id")).put("url", lesson.getString("url"))
        .put("requiredSeconds", (lesson.optLong("requiredMs") + 999) / 1000)
        .put("remainingSeconds", (lesson.optLong("requiredMs") - lesson.optLong("watchedMs") + 999) / 1000)

    /**
     * This is returned when no lesson is stored, when the id does not match, or when the stored
     * day is no longer today.
     */
    private fun expired() = JSONObject().put("expired", true)

    companion object {
        fun open(context: Context) {
            try {
            // The method returns silently when start reports no video lesson, and any exception is
            // shown as a short toast instead.
            val task = DeviceRuntime.learning.start().optJSONObject("videoLesson") ?: return
            val intent = Intent(context, EducationalVideoActivity::class.java)
                .putExtra("lessonId", task.getString("id"))
                .putExtra("url", task.getString("url"))
            // A context that is not an Activity has no task to join, so starting the activity from
            // it needs NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            } catch (error: Exception) {
                Toast.makeText(context, error.message ?: "无法打开视频", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
