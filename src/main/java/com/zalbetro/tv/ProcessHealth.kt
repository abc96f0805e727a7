/*
 * Counts restarts that follow a process which ended while still flagged as running, keeping that
 * counter and the last seen VERSION in their own preferences file.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences

/**
 * 记录上次进程是否正常结束：
 *  - 启动时若 service_running 仍为 true ⇒ 上次没正常结束，计数 +1。
 *  - 若记录的版本与当前版本不同，视为随版本更新结束，不计数。
 */
object ProcessHealth {
    private const val FILE = "sotv_process"
    private const val VERSION = 47
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun uncleanRestarts(c: Context): Int = sp(c).getInt("unclean", 0)

    /** 根据上一轮状态记录，并把 serviceRunning 重置 false。 */
    fun noteProcessStart(c: Context) {
        try {
            val p = sp(c)
            // A missing stored version defaults to the current one, so a first run with the flag
            // set counts as unclean, while stored 46 against current 47 is only logged.
            val known = p.getInt("version", VERSION)
            // This must run before the new process sets serviceRunning true, or the current run is
            // counted and its flag cleared.
            if (Prefs.serviceRunning(c)) {
                if (known == VERSION) {
                    val n = uncleanRestarts(c) + 1
                    p.edit().putInt("unclean", n).apply()
                    Diag.warn("App", "上次进程没有正常结束（多半被系统清理），累计 $n 次")
                } else {
                    Diag.info("App", "上次进程随版本更新结束（${known}→${VERSION}），不计入清理次数")
                }
                Prefs.setServiceRunning(c, false)
            }
            p.edit().putInt("version", VERSION).apply()
        } catch (e: Exception) { Diag.error("App", "process health check failed", e) }
    }
}
