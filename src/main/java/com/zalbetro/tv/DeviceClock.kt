/*
 * Works out which time zone to use from the store's "timezone" config and builds calendars,
 * formatted times and offset labels in that zone. Each call reads the config again, so a changed
 * setting applies to the next call, and an empty or unrecognized setting falls back to the system
 * zone.
 */
package com.zalbetro.tv

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * 按管理端配置的时区计算时间；未配置时跟随系统时区。
 */
object DeviceClock {
    val ZONES = listOf("", "UTC", "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Taipei", "Asia/Tokyo", "Asia/Seoul", "Asia/Singapore", "Asia/Dubai", "Europe/London", "Europe/Paris", "Europe/Berlin", "Europe/Moscow", "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles", "America/Sao_Paulo", "Australia/Sydney", "Pacific/Auckland")

    /**
     * The value is trimmed, and any failure while reading config gives an empty setting.
     */
    fun setting(store: LocalStore): String = runCatching { store.config().optString("timezone").trim() }.getOrDefault("")
    fun zone(store: LocalStore): TimeZone {
        val setting = setting(store)
        if (setting.isEmpty()) return TimeZone.getDefault()
        val timeZone = TimeZone.getTimeZone(setting)
        // 无法识别的时区 ID 会退回 GMT，此时改用系统时区。
        if (timeZone.id == "GMT" && setting != "GMT" && setting != "UTC") return TimeZone.getDefault()
        return timeZone
    }
    fun calendar(store: LocalStore): Calendar = Calendar.getInstance(zone(store))

    /**
     * Month and day have no padding and the time is 24-hour, so 9:05 PM shows as 21:05.
     */
    fun format(millis: Long, store: LocalStore): String =
        SimpleDateFormat("M 月 d 日 HH:mm", Locale.CHINA).apply { timeZone = zone(store) }.format(Date(millis))

    fun describe(store: LocalStore): String {
        val zone = zone(store)
        // The offset is taken at the current instant, so daylight saving is included.
        val total = zone.getOffset(System.currentTimeMillis())
        val sign = if (total < 0) "-" else "+"
        val minutes = abs(total) / 60_000
        // Asia/Shanghai at 28,800,000 ms is 480 minutes, giving "Asia/Shanghai (UTC+08:00)"; a
        // -12,600,000 ms offset is 210 minutes, giving "UTC-03:30".
        return "%s (UTC%s%02d:%02d)".format(zone.id, sign, minutes / 60, minutes % 60)
    }
}
