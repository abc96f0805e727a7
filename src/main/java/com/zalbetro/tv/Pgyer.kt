/*
 * Asks a remote update service whether a build newer than the running one exists, and turns its
 * JSON answer into an Updater.Info. A custom address from Updater.api replaces the built-in query,
 * and the version name and code are appended in both cases. A non-2xx status or a nonzero "code"
 * field throws. A missing data object, or a false buildHaveNewVersion, yields null.
 */
package com.zalbetro.tv

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** 蒲公英式更新接口：按当前版本询问最新构建；Prefs.updateApi 设置后改问该地址。 */
object Pgyer {
    private const val API = "https://www.pgyer.com/apiv2/app/check"
    private const val API_KEY = "YOUR_PGYER_API_KEY"
    private const val APP_KEY = "YOUR_PGYER_APP_KEY"
    const val pageUrl = "https://www.pgyer.com/"

    /** The newer build the service offers, or null when it has none; a failed request throws. */
    fun info(context: Context, current: String, code: Int): Updater.Info? {
        val custom = Updater.api(context)
        val base = custom.ifBlank { "$API?_api_key=$API_KEY&appKey=$APP_KEY" }
        // The separator depends on whether the base already has a query: the built-in base
        // contains '?', so its parameters join with '&', while a custom base without one gets '?'.
        // A version such as "1.2 beta" is sent encoded as 1.2+beta.
        val url = URL(base + (if ('?' in base) "&" else "?") + "buildVersion=" + URLEncoder.encode(current, "UTF-8") + "&buildBuildVersion=$code")
        val connection = url.openConnection() as HttpURLConnection
        val root = try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("更新服务返回 HTTP $status")
            JSONObject(connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
        } finally {
            connection.disconnect()
        }
        // A reply with no "code" field reads as 0 and is treated as success.
        if (root.optInt("code") != 0) throw IllegalStateException(root.optString("message", "更新服务出错"))
        val data = root.optJSONObject("data") ?: return null
        if (!data.optBoolean("buildHaveNewVersion")) return null
        val notes = data.optString("buildUpdateDescription")
        return Updater.Info(
            latest = data.optString("buildVersion"), current = current,
            force = data.optBoolean("needForceUpdate") || notes.contains("[force]", true),
            notes = notes, url = data.optString("downloadURL"), sha256 = data.optString("sha256"), source = url.host,
        )
    }
}
