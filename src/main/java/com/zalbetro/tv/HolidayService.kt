/*
 * Decides whether a calendar day is a holiday from one JSON blob kept in the "holidays"
 * preferences and cached in memo. fetch tries four remote sources in order within a shared time
 * budget. It turns each reply into a date-to-name map through parse and stores the first non-empty
 * map through save. If none succeeds, it falls back to a bundled asset for that year. save clears
 * memo, so the next call to cached rereads storage, and both isHoliday and info read through
 * cached.
 */
package com.zalbetro.tv

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale

/**
 * 法定节假日数据。
 * 按年从公开数据源获取，缓存到本机；全部失败时回落到内置数据。
 * 查询出错时按非节假日处理。
 */
object HolidayService {
    /**
     * Volatile so that a memo set or cleared on one thread is seen by the others.
     */
    @Volatile
    private var memo: JSONObject? = null

    private fun prefs(context: Context) =
        context.getSharedPreferences("holidays", Context.MODE_PRIVATE)

    /**
     * Returns the memo if there is one. Otherwise it parses the stored string, turning missing or
     * malformed data into an empty object, and memoizes the result, so an empty object stays
     * cached until save clears it.
     */
    fun cached(context: Context): JSONObject {
        memo?.let { return it }
        val obj = try {
            JSONObject(prefs(context).getString("data", "{}") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        memo = obj
        return obj
    }

    /**
     * Checks only whether the key is present in "dates"; the stored holiday name is ignored here.
     */
    fun isHoliday(context: Context, cal: Calendar): Boolean = try {
        val dates = cached(context).optJSONObject("dates") ?: return false
        dates.has(dayKey(cal))
    } catch (_: Exception) {
        false
    }

    /**
     * Builds keys in yyyy-MM-dd form. MONTH is zero-based, so month index 0 becomes "01".
     * Locale.US keeps the digits ASCII so the keys match the stored ones.
     */
    private fun dayKey(cal: Calendar): String =
        String.format(
            Locale.US,
            "%04d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )

    /**
     * Missing fields read as 0 or empty, and count is the number of stored holiday dates.
     */
    fun info(context: Context): JSONObject {
        val data = cached(context)
        val dates = data.optJSONObject("dates") ?: JSONObject()
        return JSONObject()
            .put("year", data.optInt("year", 0))
            .put("count", dates.length())
            .put("fetchedAt", data.optLong("fetchedAt", 0))
            .put("source", data.optString("source", ""))
            .put("dates", dates)
    }

    /** 取指定年份；失败抛异常，成功写入缓存。 */
    fun fetch(context: Context, year: Int): JSONObject {
        // The year is checked before it is placed into URLs and the asset path.
        if (year !in 2000..2100) throw IllegalArgumentException("年份不正确")
        val sources = listOf(
            "jiejiari" to "https://api.jiejiariapi.com/v1/holidays/${year}",
            "jsDelivr" to "https://fastly.jsdelivr.net/gh/NateScarlet/holiday-cn@master/$year.json",
            "jsDelivr" to "https://gcore.jsdelivr.net/gh/NateScarlet/holiday-cn@master/$year.json",
            "ghproxy" to "https://ghproxy.net/https://raw.githubusercontent.com/NateScarlet/holiday-cn/master/$year.json"
        )
        // One 14-second budget covers all sources. It is checked only before each attempt, so a
        // request started just before the deadline can still run for up to its own connect and
        // read timeouts.
        val deadlineMs = SystemClock.elapsedRealtime() + 14_000
        var lastError: Exception? = null
        for ((name, url) in sources) {
            if (SystemClock.elapsedRealtime() > deadlineMs) break
            try {
                val dates = parse(readJson(url))
                // An empty result is not recorded as lastError; the loop just moves on to the next
                // source.
                if (dates.length() != 0) return save(context, year, dates, name)
            } catch (e: Exception) {
                lastError = e
            }
        }
        try {
            val text = context.assets.open("holidays/$year.json").use {
                String(it.readBytes(), Charsets.UTF_8)
            }
            return save(context, year, parse(JSONObject(text)), "内置数据")
        } catch (assetError: Exception) {
            // The last network error wins over the asset error. If every source answered empty and
            // the asset is missing, the asset's error is thrown.
            throw lastError ?: assetError
        }
    }

    private fun save(context: Context, year: Int, dates: JSONObject, source: String): JSONObject {
        val data = JSONObject()
            .put("year", year)
            .put("dates", dates)
            .put("source", source)
            .put("fetchedAt", System.currentTimeMillis())
        // commit writes synchronously, so the new data is stored before memo is cleared and info
        // reads it back.
        prefs(context).edit().putString("data", data.toString()).commit()
        memo = null
        return info(context)
    }

    /** 兼容两种格式：{days:[{date,isOffDay,name}]} 与 {键:{date?,isOffDay,name}}。 */
    private fun parse(root: JSONObject): JSONObject {
        val dates = JSONObject()
        // A "days" array selects the first format. Otherwise every top-level key is tried as an
        // entry.
        val days = root.optJSONArray("days")
        if (days != null) {
            for (i in 0 until days.length()) {
                val day = days.optJSONObject(i) ?: continue
                if (!day.optBoolean("isOffDay", false)) continue
                val date = day.optString("date")
                if (date.isNotEmpty()) dates.put(date, day.optString("name").ifEmpty { "节假日" })
            }
        } else {
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val day = root.optJSONObject(key) ?: continue
                if (!day.optBoolean("isOffDay", false)) continue
                // An entry without a date field uses its key, and the pattern check then drops
                // keys that are not yyyy-MM-dd.
                val date = day.optString("date").ifEmpty { key }
                if (date.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) {
                    dates.put(date, day.optString("name").ifEmpty { "节假日" })
                }
            }
        }
        return dates
    }

    private fun readJson(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 4000
            connection.readTimeout = 5000
            connection.setRequestProperty("User-Agent", "ZalbeTro")
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode !in 200..299) {
                throw IllegalArgumentException("节假日服务返回 HTTP ${connection.responseCode}")
            }
            val body = connection.inputStream.use { stream ->
                val outBuffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    // Stops once the total would reach 1,000,000 bytes. For example, 995,000 bytes
                    // already read plus an 8192-byte chunk throws.
                    if (outBuffer.size() + read >= 1_000_000) {
                        throw IllegalArgumentException("节假日数据过大")
                    }
                    outBuffer.write(chunk, 0, read)
                }
                outBuffer.toByteArray()
            }
            return JSONObject(String(body, Charsets.UTF_8))
        } finally {
            // Runs even after a non-2xx status or a parse failure, so the connection is always
            // released.
            connection.disconnect()
        }
    }
}
