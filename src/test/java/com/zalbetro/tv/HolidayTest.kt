/*
 * Checks two holiday paths: fetch for 2026 answers from the bundled data and refuses 1999 with an
 * error message, and a date written to the "holidays" preferences makes a day-6-only bedtime
 * window apply on a day that is not Saturday. The second test writes the preferences directly, so
 * it clears the memo field inside HolidayService by reflection before reading the status again.
 */
package com.zalbetro.tv

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HolidayTest {
    @Test
    fun fetchFallsBackToTheBundledYearAndRefusesAWrongOne() {
        TestApp.start()
        val info = HolidayService.fetch(TestApp.app, 2026)
        assertEquals("内置数据", info.getString("source"))
        assertEquals("国庆节", info.getJSONObject("dates").getString("2026-10-01"))
        assertEquals("年份不正确", runCatching { HolidayService.fetch(TestApp.app, 1999) }.exceptionOrNull()?.message)
    }

    @Test
    fun aHolidayCountsAsASaturdayInTheBedtimeSchedule() {
        TestApp.start()
        // A zone where today is not a Saturday, so the holiday is what changes the day.
        val zone = DeviceClock.ZONES.drop(1).first { zone ->
            DeviceRuntime.store.set("config", JSONObject().put("timezone", zone).toString())
            DeviceClock.calendar(DeviceRuntime.store).get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
        }
        // The window is limited to day 6 only, so on the chosen day it does not apply, and the
        // first status falls through to timeup.
        val windows = TestApp.bedtimeAroundNow().apply { getJSONObject(0).put("days", JSONArray().put(6)) }
        DeviceRuntime.store.set("config", JSONObject().put("timezone", zone).put("bedtimes", windows).toString())
        assertEquals("timeup", DeviceRuntime.learning.status().getString("reason"))

        val today = DeviceClock.calendar(DeviceRuntime.store)
        // Builds a yyyy-MM-dd key from the zoned calendar; MONTH is zero-based, so October gives 9
        // + 1 = 10, as in 2026-10-01.
        val key = "%04d-%02d-%02d".format(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH))
        TestApp.app.getSharedPreferences("holidays", 0).edit().putString("data", JSONObject().put("dates", JSONObject().put(key, "测试假日")).toString()).commit()
        // Clearing memo by reflection makes the next lookup read the preferences just written, and
        // the bedtime result below depends on that.
        HolidayService::class.java.getDeclaredField("memo").apply { isAccessible = true }.set(HolidayService, null)
        // With today stored as a holiday, the day-6 window now applies, so the reason becomes
        // bedtime.
        assertEquals("bedtime", DeviceRuntime.learning.status().getString("reason"))
        assertTrue(HolidayService.isHoliday(TestApp.app, today))
    }
}
