/*
 * Keeps viewing budgets as millisecond strings in LocalStore and applies config rules to them.
 * Deadlines are saved with both elapsed and wall-clock times, so left() can still read them after
 * a reboot. consumed() adds watch time and opens rest_deadline when the quota is reached, and
 * restLeft() and beforeRest() read and clear that deadline. awake() refills the boot quota, and
 * adjust() moves credit and the daily cap.
 */
package com.zalbetro.tv

import android.os.SystemClock
import org.json.JSONObject

/**
 * Policy over LocalStore durations: daily limit, rest and boot credit.
 */
class TimePolicy(
    private val store: LocalStore,
    private val boot: () -> Int
) {
    /**
     * Missing or non-numeric values read as 0.
     */
    private fun n(key: String) = store.get(key, "0").toLongOrNull() ?: 0L
    private fun put(key: String, value: Long) = store.set(key, value.toString())

    fun dailyLimit(config: JSONObject): Long {
        // A quarter of Long.MAX_VALUE leaves room to add other durations without overflow.
        if (!config.optBoolean("dailyLimitEnabled", true)) return Long.MAX_VALUE / 4
        val configured = config.optLong("dailyMinutes", 40L) * 60_000
        // Example: 40 minutes gives 2,400,000. With cap_adjust_ms at -3,000,000, the sum is
        // clamped to 0.
        return (configured + n("cap_adjust_ms")).coerceAtLeast(0)
    }

    fun left(key: String): Long {
        val raw = store.get(key)
        if (raw.isEmpty()) return 0
        val item = JSONObject(raw)
        val now = SystemClock.elapsedRealtime()
        // The elapsed clock is used only in the same boot session and only when it has not gone
        // back before atElapsed. Otherwise the wall-clock until is used.
        val left = if (item.optInt("boot", -2) == boot() && now >= item.optLong("atElapsed"))
            item.optLong("untilElapsed") - now
        else item.optLong("until") - System.currentTimeMillis()
        return left.coerceAtLeast(0)
    }

    fun deadline(key: String, milliseconds: Long) {
        val now = SystemClock.elapsedRealtime()
        store.set(key, JSONObject()
            .put("boot", boot())
            .put("atElapsed", now)
            .put("untilElapsed", now + milliseconds)
            .put("until", System.currentTimeMillis() + milliseconds).toString())
    }

    private fun restWatchMs(config: JSONObject) =
        config.optLong("restWatchMinutes", 40L) * 60_000

    fun restLeft(config: JSONObject): Long {
        if (!config.optBoolean("restEnabled")) {
            if (n("rest_watched_ms") != 0L) put("rest_watched_ms", 0)
            if (store.get("rest_deadline").isNotEmpty()) store.set("rest_deadline", "")
            return 0
        }
        val remaining = left("rest_deadline")
        // An expired deadline is cleared and the watch counter is reset, so the next cycle starts
        // from zero.
        if (remaining == 0L && store.get("rest_deadline").isNotEmpty()) {
            store.set("rest_deadline", "")
            put("rest_watched_ms", 0)
        }
        return remaining
    }

    /** Zero means a rest deadline is due; Long.MAX_VALUE means disabled/no watch quota. */
    fun beforeRest(config: JSONObject): Long {
        if (!config.optBoolean("restEnabled")) return Long.MAX_VALUE
        val quota = restWatchMs(config)
        if (quota <= 0) return Long.MAX_VALUE
        if (restLeft(config) > 0) return 0
        val watched = n("rest_watched_ms")
        if (watched < quota) return quota - watched
        // Quota reached without a running rest deadline: start the rest now.
        val rest = config.optLong("restMinutes", 10L) * 60_000
        deadline("rest_deadline", rest)
        if (rest > 0) Diag.warn("Rest", "已观看 ${watched / 60_000} 分钟达到阈值 ${quota / 60_000} 分钟但没有休息记录 → 立即开始休息（死区自愈）")
        return 0
    }

    fun consumed(config: JSONObject, milliseconds: Long) {
        if (!config.optBoolean("restEnabled") || milliseconds <= 0) return
        val watched = n("rest_watched_ms") + milliseconds
        put("rest_watched_ms", watched)
        // Opens a deadline only if none is running, so extra watch time does not extend a rest.
        if (watched >= restWatchMs(config) && left("rest_deadline") == 0L) {
            deadline("rest_deadline", config.optLong("restMinutes", 10L) * 60_000)
        }
    }

    /**
     * Resets the boot quota when the device becomes awake, or is awake in a
     * boot session that differs from the stored one.
     */
    fun awake(config: JSONObject, awake: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val wasAwake = store.get("boot_free_awake") == "1"
        val previousContinuous = store.get("boot_free_boot") ==
            boot().toString() && now >= n("boot_free_elapsed")
        // Refills the quota on the switch to awake, or when the boot id differs or elapsed time
        // has gone backwards.
        if (awake && (!previousContinuous || !wasAwake)) {
            put("boot_quota_ms", config.optLong("bootFreeMinutes") * 60_000)
            store.set("boot_free_boot", boot().toString())
        }
        store.set("boot_free_awake", if (awake) "1" else "0")
        put("boot_free_elapsed", now)
    }

    fun adjust(minutes: Int, config: JSONObject) {
        require(minutes in -480..480 && minutes != 0) {
            "调整时长需要为 -480 到 480 分钟，且不能为 0"
        }
        val delta = minutes * 60_000L
        if (delta > 0) put("credit_ms", (n("credit_ms") + delta).coerceAtMost(8 * 3_600_000L))
        else {
            var need = -delta
            // Drains the keys in order. Example: -30 minutes with credit 600,000 and free
            // 3,000,000 leaves credit 0, free 1,800,000 and boot untouched. Any remainder is
            // dropped.
            listOf("credit_ms", "free_quota_ms", "boot_quota_ms").forEach { key ->
                val taken = need.coerceAtMost(n(key)); put(key, n(key) - taken); need -= taken
            }
        }
        val cap = config.optLong("dailyMinutes", 40L) * 60_000
        // Clamped so that dailyLimit can fall at most to zero and rise at most eight hours.
        put("cap_adjust_ms", (n("cap_adjust_ms") + delta).coerceIn(-cap, 8 * 3_600_000L))
    }
}
