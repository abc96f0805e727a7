/*
 * Plays a lesson video and enables a completion button once the learning engine reports no watch
 * time left. onCreate builds the layout and the VideoView listeners. onResume starts playback and
 * a once-per-second tick on the main-thread handler. Each tick first runs the checkPlayback
 * watchdog, then reports isPlaying to DeviceRuntime.learning.videoProgress. Every error path goes
 * through fail, whose non-empty failure string stops the tick, blocks restarts and keeps the
 * button disabled. Pressing the button records completion, refreshes GateService and closes the
 * screen.
 */
package com.zalbetro.tv

import android.app.Activity
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

class EducationalVideoActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var video: VideoView
    private lateinit var status: TextView
    private lateinit var complete: Button
    /**
     * Tracks whether the activity is in the foreground, so the prepare and completion callbacks
     * only start playback while it is visible.
     */
    private var resumed = false
    private var openedAt: Long = 0L
    /**
     * Zero means the player has not been prepared yet; the watchdog uses this to choose between
     * the load and render timeouts.
     */
    private var preparedAt: Long = 0L
    private var renderStarted = false
    /**
     * An empty string means playback is healthy. Nothing in this activity clears it once set, so a
     * failure lasts for the activity's lifetime.
     */
    private var failure = ""
    private val id: String get() = intent.getStringExtra("lessonId").orEmpty()
    private val tick = object : Runnable {
        override fun run() {
            // Reschedules itself every 1000 ms only while tickOnce returns true. A false result
            // ends the loop until onResume posts it again.
            if (tickOnce()) handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceRuntime.ensure(this)
        openedAt = SystemClock.elapsedRealtime()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 20, 20, 20)
            setBackgroundColor(TvUi.background(context))
        }
        status = TvUi.text(this, "加载公益视频…", 20f)
        root.addView(status)
        video = VideoView(this).apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            setMediaController(MediaController(this@EducationalVideoActivity))
            setOnPreparedListener {
                preparedAt = SystemClock.elapsedRealtime()
                // Resetting the flag makes the watchdog wait for a first frame after this prepare.
                renderStarted = false
                // A player prepared while paused waits; onResume starts it.
                if (resumed) start()
            }
            setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !renderStarted) {
                    renderStarted = true
                    Diag.info("Video", "render start duration=${duration}ms url=${intent.getStringExtra("url")}")
                }
                true
            }
            setOnCompletionListener {
                // Replays the video while it is visible, has shown frames, has not failed and the
                // button is still disabled, meaning watch time remains. Once the button is
                // enabled, the video stops at its end.
                if (resumed && renderStarted && failure.isEmpty() && !complete.isEnabled) {
                    start() // loop while the required watch time isn't reached yet
                } else if (failure.isEmpty() && !renderStarted) {
                    fail("视频没有画面，已停止重播；请换一个 H.264 编码的 MP4 直链，或请家长切换为答题模式")
                }
            }
            setOnErrorListener { _, what, extra ->
                fail("视频无法播放（错误码 $what/$extra）：请检查公益视频直链能否直接播放，或请家长切换为答题模式")
                // Returning true marks the error as handled, so VideoView does not also call the
                // completion listener.
                true
            }
            setVideoPath(intent.getStringExtra("url"))
        }
        root.addView(video, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            // The button starts disabled. tickOnce enables it when no time remains, and fail
            // disables it again.
            complete = TvUi.button(context, "完成学习，领取使用时间", true) {
                try {
                    DeviceRuntime.learning.completeVideo(this@EducationalVideoActivity.id)
                    GateService.refreshNow()
                    finish()
                } catch (error: Exception) {
                    // If recording fails, the screen stays open and shows the error.
                    status.text = error.message
                }
            }.also { it.isEnabled = false }
            addView(complete)
            addView(TvUi.button(context, "返回") { finish() })
        })
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Playback paused in onPause goes on; an unrendered start is timed again by the watchdog.
        if (preparedAt > 0 && failure.isEmpty()) { if (!renderStarted) preparedAt = SystemClock.elapsedRealtime(); video.start() }
        // Removing the callback before posting prevents two tick loops after repeated resumes.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    override fun onPause() {
        resumed = false
        handler.removeCallbacks(tick)
        if (::video.isInitialized) video.pause()
        // Report to the engine that playback has stopped.
        try { DeviceRuntime.learning.videoProgress(id, false) } catch (_: Exception) {}
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        if (::video.isInitialized) video.stopPlayback()
        super.onDestroy()
    }

    private fun tickOnce(): Boolean {
        if (!checkPlayback(SystemClock.elapsedRealtime())) return false
        return try {
            // Each tick tells the engine whether the video is playing. The engine replies with the
            // expired flag and remainingSeconds.
            val progress = DeviceRuntime.learning.videoProgress(id, video.isPlaying)
            // The lesson is no longer valid, so close the player.
            if (progress.optBoolean("expired")) {
                status.text = "观看任务已更新，请重新开始"
                Diag.info("Video", "lesson expired, leaving player id=$id")
                finish()
                return false
            }
            val remaining = progress.optLong("remainingSeconds")
            // For example, remainingSeconds 45 shows "还需观看 45 秒" and keeps the button disabled; 0
            // enables it.
            status.text = if (remaining > 0) "公益视频学习 · 还需观看 $remaining 秒" else "观看完成，可以领取使用时间"
            complete.isEnabled = remaining == 0L
            true
        } catch (error: Exception) {
            // An engine error fails playback, and returning false ends the tick loop.
            fail(error.message ?: "视频任务出错")
            false
        }
    }

    /** Watchdog: fails playback when the video plays without rendering a frame,
     *  never starts rendering after being prepared, or never gets prepared at all
     *  within the timeouts. */
    private fun checkPlayback(now: Long): Boolean {
        if (failure.isNotEmpty()) return false
        val playing = ::video.isInitialized && video.isPlaying
        val frozenMessage = when {
            // Both timeouts are 20 s. For example, with preparedAt 5000 and now 26000, the 21000
            // ms gap exceeds 20000. A playing video then gets the codec message; a stalled one
            // falls through to the next case.
            preparedAt > 0 && !renderStarted && playing && now - preparedAt > RENDER_TIMEOUT_MS ->
                "视频有声音但没有画面：这台电视可能不支持这个编码，请换一个 H.264 编码的 MP4 直链，或请家长切换为答题模式"
            preparedAt > 0 && !renderStarted && now - preparedAt > LOAD_TIMEOUT_MS ->
                "视频一直没有开始播放，请确认地址是可以直接下载的 mp4 文件，且电视能访问它"
            // Never prepared within 20 s of onCreate.
            preparedAt == 0L && now - openedAt > LOAD_TIMEOUT_MS ->
                "视频加载超时，请检查公益视频直链（需要 mp4 等媒体文件，不是网页地址）与网络"
            else -> ""
        }
        if (frozenMessage.isEmpty()) return true
        fail(frozenMessage)
        return false
    }

    private fun fail(message: String) {
        failure = message
        status.text = message
        complete.isEnabled = false
        // Any exception from pause is ignored, so the failure is still logged.
        try { if (::video.isInitialized) video.pause() } catch (_: Exception) {}
        Diag.warn("Video", "playback failed: $message url=${intent.getStringExtra("url")}")
    }

    private companion object {
        const val RENDER_TIMEOUT_MS = 20_000L
        const val LOAD_TIMEOUT_MS = 20_000L
    }
}
