/*
 * Converts between "HH:MM" strings and minute-of-day, and tests minutes against daily windows that
 * may wrap past midnight.
 */
package com.zalbetro.tv

object TimePointsMath {
    private val pattern = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    fun minutes(value: String?): Int? {
        if (value == null || !pattern.matches(value)) return null
        return value.substring(0, 2).toInt() * 60 + value.substring(3, 5).toInt()
    }

    fun label(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

    fun inRange(start: Int, end: Int, minute: Int): Boolean = when {
        start == end -> false
        start < end -> minute in start until end
        else -> minute >= start || minute < end
    }

    /**
     * In a wrapped window the after-midnight part belongs to the previous day. For 22:00–07:00
     * (1320, 420), minute 60 on day 0 checks whether day 6 is in days.
     */
    fun hits(days: Set<Int>, start: Int, end: Int, day: Int, minute: Int): Boolean = when {
        start == end -> false
        start < end -> day in days && inRange(start, end, minute)
        else -> (day in days && minute >= start) ||
            ((day + 6) % 7 in days && minute < end)
    }
}
