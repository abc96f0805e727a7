/*
 * Decides whether lock muting is permitted and tracks the spells when media is muted although no
 * gate applies. The allowed method hands the decision to GatePresentation.muteAllowed, adding
 * InputSupport.active. syncLearningActivity pauses or releases only the foreground learning
 * activity. releaseWithoutGate stamps the mismatch times, throttles its warning and releases every
 * mute through MediaPause. The three mutable fields are shared state of this singleton, and reset
 * clears them together.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.os.SystemClock

/**
 * Lock mute 的决策与“静音却没有 gate”偏离的跟踪。
 */
object AudioController {
    val active: Boolean get() = MediaPause.active

    /**
     * Minimum gap between two mismatch warnings: last log at 10_000 and now 14_000 gives 4_000,
     * which is skipped; at 15_001 it logs.
     */
    private const val MUTE_MISMATCH_LOG_INTERVAL_MS = 5_000L

    /** 本次静音却无 gate 的偏离开始时刻。<0 表示当前不在偏离中。 */
    private var muteMismatchSince = -1L
    /** 上一次观察到静音却无 gate 的时刻。 */
    private var lastMuteMismatchAt = -1L
    /** 最近一次写过 diag 的时刻，用来节流。 */
    private var lastMuteMismatchLogAt = 0L

    val mismatchSince: Long get() = muteMismatchSince

    val lastMismatchAt: Long get() = lastMuteMismatchAt

    /**
     * A log stamp of 0 means the next mismatch logs as soon as uptime exceeds 5_000 ms.
     */
    fun reset() {
        muteMismatchSince = -1L
        lastMuteMismatchAt = -1L
        lastMuteMismatchLogAt = 0L
    }

    /**
     * 这一刻该不该静音。
     */
    fun allowed(gateVisible: Boolean, free: Boolean): Boolean =
        GatePresentation.muteAllowed(gateVisible, InputSupport.active, free)

    /**
     * 把学习 Activity 的静音状态拉回与 gateExpected 一致。
     */
    fun syncLearningActivity(free: Boolean, gateExpected: Boolean) {
        // In free mode no learning activity is looked up, so no pause state changes.
        val learning = if (!free) Foreground.learningActivity() else null
        if (learning == null) return
        if (gateExpected) MediaPause.pause(learning) else MediaPause.release(learning)
    }

    /**
     * 设备静音却没有 gate 约束：记录偏离、节流写 diag，然后释放全部静音。
     */
    fun releaseWithoutGate(
        service: Context,
        source: String,
        gate: Boolean,
        visible: Boolean,
        gateFailures: Int,
        lastGateError: String,
    ) {
        val now = SystemClock.elapsedRealtime()
        // Only the first observation of a spell sets the start. The same call clears it again
        // after releaseAll.
        if (muteMismatchSince < 0) muteMismatchSince = now
        lastMuteMismatchAt = now
        if (now - lastMuteMismatchLogAt > MUTE_MISMATCH_LOG_INTERVAL_MS) {
            lastMuteMismatchLogAt = now
            // A lastPauseAt of 0 or less reports 0 s. A pause at 20_000 with now at 47_500 reports
            // 27 s.
            val pausedSec = if (MediaPause.lastPauseAt > 0) (now - MediaPause.lastPauseAt) / 1000 else 0L
            Diag.warn(
                "Audio",
                "mute-without-gate($source): 已静音${pausedSec}s owners=${MediaPause.ownerCount} " +
                    "gate=$gate visible=$visible failures=$gateFailures reason=$lastGateError → release",
            )
        }
        MediaPause.releaseAll(service)
        muteMismatchSince = -1L
    }
}
