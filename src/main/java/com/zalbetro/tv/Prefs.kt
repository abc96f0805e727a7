/*
 * Keeps the app's small persistent settings and status flags in one private preferences file, with
 * a getter and setter pair per key, each opening the file through sp. When a key is absent,
 * getters fall back to fixed defaults, so callers see null only for the update mirrors and the
 * watch beat. Most setters use apply, which returns at once and writes in the background. The
 * watch-beat writes use commit, which blocks and reports success. ProcessHealth reads and clears
 * the service-running flag at process start.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object Prefs {
    private const val FILE = "sotv"
    /**
     * Every accessor reopens the same file by name. The process-health counter lives in a separate
     * file, so clearing one file leaves the other intact.
     */
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun localPort(c: Context): Int = sp(c).getInt("local_port", 8099)
    fun setLocalPort(c: Context, port: Int) { sp(c).edit().putInt("local_port", port).apply() }
    fun localBase(c: Context): String = "http://127.0.0.1:${localPort(c)}/"

    fun onboarded(c: Context): Boolean = sp(c).getBoolean("onboarded", false)
    fun setOnboarded(c: Context, v: Boolean) { sp(c).edit().putBoolean("onboarded", v).apply() }

    /**
     * The device model is the default, and the fixed name is used only when the model is null or
     * the lookup comes back null.
     */
    fun deviceName(c: Context): String = sp(c).getString("device_name", Build.MODEL ?: "客厅电视") ?: "客厅电视"
    fun setDeviceName(c: Context, v: String) { sp(c).edit().putString("device_name", v).apply() }

    fun updateInfo(c: Context): String = sp(c).getString("update_info", "") ?: ""
    fun setUpdateInfo(c: Context, v: String) { sp(c).edit().putString("update_info", v).apply() }
    /**
     * Reads 0 when no check time has been stored.
     */
    fun updateCheckedAt(c: Context): Long = sp(c).getLong("update_checked_at", 0)
    fun setUpdateCheckedAt(c: Context, v: Long) { sp(c).edit().putLong("update_checked_at", v).apply() }
    fun updateApi(c: Context): String = sp(c).getString("update_api", "") ?: ""
    fun setUpdateApi(c: Context, v: String) { sp(c).edit().putString("update_api", v).apply() }
    fun updateMirrors(c: Context): String? = sp(c).getString("update_mirrors", null)
    /**
     * Passing null removes the key instead of storing an empty string, so updateMirrors can tell
     * never-set apart from set-to-empty.
     */
    fun setUpdateMirrors(c: Context, v: String?) {
        val e = sp(c).edit()
        if (v == null) e.remove("update_mirrors") else e.putString("update_mirrors", v)
        e.apply()
    }
    fun updateLastSource(c: Context): String = sp(c).getString("update_last_source", "") ?: ""
    fun setUpdateLastSource(c: Context, v: String) { sp(c).edit().putString("update_last_source", v).apply() }

    fun updateLog(c: Context): String = sp(c).getString("update_log", "") ?: ""
    fun setUpdateLog(c: Context, v: String) { sp(c).edit().putString("update_log", v).apply() }

    fun updateInstallError(c: Context): String = sp(c).getString("update_install_error", "") ?: ""
    fun setUpdateInstallError(c: Context, v: String) { sp(c).edit().putString("update_install_error", v).apply() }
    /**
     * The flag is stored as a start timestamp, so it expires by itself: it reads true only for ten
     * minutes (600000 ms) after setUpdateInProgress(true). A stamp taken 11 minutes ago reads
     * false even if nothing cleared it. Because it uses wall-clock time, changing the device clock
     * shifts the window.
     */
    fun updateInProgress(c: Context): Boolean {
        val started = sp(c).getLong("update_started_at", 0)
        return started > 0 && System.currentTimeMillis() - started < 10 * 60 * 1000
    }
    fun setUpdateInProgress(c: Context, v: Boolean) {
        // Passing false stores 0, which the getter treats as not started.
        sp(c).edit().putLong("update_started_at", if (v) System.currentTimeMillis() else 0L).apply()
    }

    // 记住服务是否在运行、无障碍权限丢失的次数与时间
    fun serviceRunning(c: Context): Boolean = sp(c).getBoolean("service_running", false)
    fun setServiceRunning(c: Context, v: Boolean) { sp(c).edit().putBoolean("service_running", v).apply() }
    fun accessibilityLostCount(c: Context): Int = sp(c).getInt("accessibility_lost_count", 0)
    fun setAccessibilityLostCount(c: Context, v: Int) { sp(c).edit().putInt("accessibility_lost_count", v).apply() }
    fun accessibilityLostAt(c: Context): Long = sp(c).getLong("accessibility_lost_at", 0)
    fun setAccessibilityLostAt(c: Context, v: Long) { sp(c).edit().putLong("accessibility_lost_at", v).apply() }
    fun notificationAsked(c: Context): Boolean = sp(c).getBoolean("notification_asked", false)
    fun setNotificationAsked(c: Context, v: Boolean) { sp(c).edit().putBoolean("notification_asked", v).apply() }

    // 崩溃上报：同意状态与是否已询问，默认均为未同意/未询问。
    fun buglyConsent(c: Context): Boolean = sp(c).getBoolean("bugly_consent", false)
    fun setBuglyConsent(c: Context, v: Boolean) { sp(c).edit().putBoolean("bugly_consent", v).apply() }
    fun buglyConsentAsked(c: Context): Boolean = sp(c).getBoolean("bugly_consent_asked", false)
    fun setBuglyConsentAsked(c: Context, v: Boolean) { sp(c).edit().putBoolean("bugly_consent_asked", v).apply() }
    fun crashUploadConsent(c: Context): Boolean = sp(c).getBoolean("crash_upload_consent", false)
    fun setCrashUploadConsent(c: Context, v: Boolean) { sp(c).edit().putBoolean("crash_upload_consent", v).apply() }
    fun crashUploadConsentAsked(c: Context): Boolean = sp(c).getBoolean("crash_upload_consent_asked", false)
    fun setCrashUploadConsentAsked(c: Context, v: Boolean) { sp(c).edit().putBoolean("crash_upload_consent_asked", v).apply() }
    fun crashEndpointStored(c: Context): String = sp(c).getString("crash_endpoint", "") ?: ""
    fun setCrashEndpoint(c: Context, v: String) { sp(c).edit().putString("crash_endpoint", v).apply() }
    fun crashEndpoint(c: Context): String = crashEndpointStored(c).ifBlank { "" }
    fun crashTokenStored(c: Context): String = sp(c).getString("crash_token", "") ?: ""
    fun setCrashToken(c: Context, v: String) { sp(c).edit().putString("crash_token", v).apply() }
    fun crashToken(c: Context): String = crashTokenStored(c).ifBlank { "" }

    data class WatchBeat(val active: Boolean, val at: Long, val elapsed: Long, val uptime: Long)
    /**
     * The elapsed key alone decides whether a beat exists; the other three fields fall back to
     * false or 0 if absent.
     */
    fun watchBeat(c: Context): WatchBeat? {
        val p = sp(c)
        if (!p.contains("watch_beat_elapsed")) return null
        return WatchBeat(
            active = p.getBoolean("watch_beat_active", false),
            at = p.getLong("watch_beat_at", 0),
            elapsed = p.getLong("watch_beat_elapsed", 0),
            uptime = p.getLong("watch_beat_uptime", 0),
        )
    }
    /**
     * Written with commit so all four fields land together before returning; the result is false
     * if the write failed.
     */
    fun setWatchBeat(c: Context, beat: WatchBeat): Boolean = sp(c).edit()
        .putBoolean("watch_beat_active", beat.active)
        .putLong("watch_beat_at", beat.at)
        .putLong("watch_beat_elapsed", beat.elapsed)
        .putLong("watch_beat_uptime", beat.uptime)
        .commit()  // 同步写入
    /**
     * Removes the elapsed key along with the rest, so watchBeat returns null afterwards.
     */
    fun clearWatchBeat(c: Context): Boolean = sp(c).edit()
        .remove("watch_beat_active").remove("watch_beat_at")
        .remove("watch_beat_elapsed").remove("watch_beat_uptime")
        .commit()
}
