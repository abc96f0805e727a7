/*
 * Counts boots in the watchdog preferences and schedules an inexact, repeating wake-up alarm every
 * 15 minutes that sends ACTION_REVIVE to BootReceiver. The first alarm fires one interval after
 * the call.
 */
package com.zalbetro.tv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** 开机后记录一次启动，并设一个周期闹钟发送 REVIVE，由 BootReceiver 拉起已停止的服务。 */
object Watchdog {
    const val ACTION_REVIVE = "com.zalbetro.tv.REVIVE"
    private const val INTERVAL_MS = 15L * 60 * 1000

    fun bootBroadcast(context: Context) {
        val prefs = context.getSharedPreferences("watchdog", Context.MODE_PRIVATE)
        val boots = prefs.getInt("boots", 0) + 1
        prefs.edit().putInt("boots", boots).putLong("boot_at", System.currentTimeMillis()).apply()
        Diag.info("Service", "boot recorded (#$boots), revive alarm armed")
        // Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on each boot, so
        // the new alarm replaces the earlier one instead of adding a second.
        val intent = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_REVIVE).setClass(context, BootReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, intent,
        )
    }
}
