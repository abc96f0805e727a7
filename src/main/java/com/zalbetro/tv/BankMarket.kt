/*
 * Keeps the list of question-bank index sources and downloads their contents. settings puts a
 * fixed official entry first, then the user entries stored as {"items":[...]} under one LocalStore
 * key; addSource and removeSource edit only that stored part. market fetches every index, merges
 * the banks keyed by url and records per-source failures without stopping. fetchText tries the
 * official address and its Gitee mirror in an order remembered from the last success. download
 * re-validates the scheme on every redirect hop and caps redirects and body size.
 */
package com.zalbetro.tv

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 题库源：官方源加用户添加的自定义源，拉取各源的 index 并合并题库列表。
 */
object BankMarket {
    const val DEFAULT_INDEX =
        "https://cdn.jsdelivr.net/gh/example-owner/ZalbeTro-banks@main/index.json"
    private const val STORE_KEY = "bank_market_sources"
    /**
     * Body cap in bytes. It is checked after each buffered write, so the read can pass it by up to
     * one 16 KB buffer before aborting.
     */
    private const val MAX_BYTES = 20_000_000

    /**
     * The official entry is rebuilt on every call and never stored, so removeSource cannot drop
     * it.
     */
    fun settings(store: LocalStore): JSONArray {
        val out = JSONArray().put(JSONObject()
            .put("name", "官方题库").put("url", DEFAULT_INDEX).put("official", true))
        val saved = JSONObject(store.get(STORE_KEY, "{}")).optJSONArray("items") ?: JSONArray()
        for (i in 0 until saved.length()) out.put(saved.getJSONObject(i))
        return out
    }

    private fun persist(store: LocalStore, items: JSONArray) {
        store.set(STORE_KEY, JSONObject().put("items", items).toString())
    }

    fun addSource(store: LocalStore, name: String, url: String): JSONObject {
        // The stored URL is the string form of the validated, trimmed input. A malformed address
        // throws from URL() before any check here.
        val safe = validate(url).toString()
        // A blank name falls back to the host, then to a fixed label, and is cut to 40 characters.
        val finalName = name.trim().ifEmpty { URL(safe).host ?: "自定义题库源" }.take(40)
        val saved = JSONObject(store.get(STORE_KEY, "{}")).optJSONArray("items") ?: JSONArray()
        val all = settings(store)
        // Duplicates are checked against the full list, official included, by exact string match.
        for (i in 0 until all.length()) if (all.getJSONObject(i).optString("url") == safe) {
            throw IllegalArgumentException("这个地址已经添加过了")
        }
        // The limit of 20 counts only user entries, so the full list can hold 21.
        if (saved.length() >= 20) throw IllegalArgumentException("最多添加 20 个题库源")
        saved.put(JSONObject().put("name", finalName).put("url", safe))
        persist(store, saved)
        return JSONObject().put("sources", settings(store))
    }

    fun removeSource(store: LocalStore, url: String): JSONObject {
        // Only an exact match on the trimmed string is removed. With no match, the unchanged list
        // is still written back.
        val safe = url.trim()
        val kept = JSONArray()
        val saved = JSONObject(store.get(STORE_KEY, "{}")).optJSONArray("items") ?: JSONArray()
        for (i in 0 until saved.length()) {
            val item = saved.getJSONObject(i)
            if (item.optString("url") != safe) kept.put(item)
        }
        persist(store, kept)
        return JSONObject().put("sources", settings(store))
    }

    fun market(store: LocalStore): JSONObject {
        val sources = settings(store)
        val banks = JSONArray()
        val seen = HashSet<String>()
        val failed = JSONArray()
        for (i in 0 until sources.length()) {
            val source = sources.getJSONObject(i)
            val sourceName = source.optString("name")
            try {
                val index = fetchText(source.getString("url"))
                val parsed = JSONObject(index)
                // An index may list its banks under "banks" or "items". If neither key is present,
                // the source adds nothing and raises no error.
                val items = parsed.optJSONArray("banks") ?: parsed.optJSONArray("items") ?: JSONArray()
                for (j in 0 until items.length()) {
                    val item = items.optJSONObject(j) ?: continue
                    val bankUrl = item.optString("url").trim()
                    // seen spans all sources, so the first source that lists a URL keeps it. A URL
                    // listed by both the official and a custom source is tagged with the official
                    // name.
                    if (bankUrl.isEmpty() || !seen.add(bankUrl)) continue
                    banks.put(JSONObject(item.toString()).put("source", sourceName))
                }
            } catch (error: Exception) {
                failed.put(JSONObject().put("source", sourceName)
                    .put("message", error.message ?: "拉取失败"))
            }
        }
        return JSONObject().put("sources", sources).put("banks", banks).put("failed", failed)
    }

    /**
     * The first non-blank character picks the type, '[' meaning an array. Fetch errors pass
     * through unchanged; only a parse failure becomes the "not bank JSON" message.
     */
    fun json(url: String): Any {
        val text = fetchText(url)
        return try {
            if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        } catch (_: Exception) {
            throw IllegalArgumentException("这个地址返回的不是题库 JSON")
        }
    }

    /**
     * Rejects user info and URLs over 2048 characters. It allows http only when isLocal accepts
     * the host; every other scheme must be https.
     */
    private fun validate(raw: String): URL {
        val url = URL(raw.trim())
        if (url.userInfo != null) throw IllegalArgumentException("地址里不能带用户名密码")
        if (url.toString().length > 2048) throw IllegalArgumentException("地址太长")
        if (url.protocol != "https" && !(url.protocol == "http" && isLocal(url.host)))
            throw IllegalArgumentException("公网地址必须用 https；局域网地址可以用 http")
        return url
    }

    private fun isLocal(host: String): Boolean {
        if (host.equals("localhost", true) || host.endsWith(".local") || host.endsWith(".lan")) return true
        return runCatching {
            InetAddress.getAllByName(host).any { it.isLoopbackAddress || it.isSiteLocalAddress || it.isLinkLocalAddress }
        }.getOrDefault(false)
    }

    /** 把官方题库仓库的 jsdelivr / raw.githubusercontent 地址映射到 Gitee 镜像；其它地址返回 null。 */
    internal fun giteeMirror(url: String): String? =
        Regex("""^https://(?:cdn\.jsdelivr\.net/gh|raw\.githubusercontent\.com)/(example-owner/ZalbeTro-banks)(?:@main|/main)/(.+)$""")
            .find(url)?.let { "https://gitee.com/${it.groupValues[1]}/raw/main/${it.groupValues[2]}" }

    /** 上一次是否由镜像拉取成功；成功的线路下次优先。 */
    @Volatile private var mirrorFirst = false

    /** 线路先后按上一次成功优先，失败换一条。 */
    private fun fetchText(raw: String): String {
        val url = raw.trim()
        // Only official-repo URLs map, e.g.
        // cdn.jsdelivr.net/gh/example-owner/ZalbeTro-banks@main/index.json becomes
        // gitee.com/example-owner/ZalbeTro-banks/raw/main/index.json. Other URLs get null and a
        // single route.
        val mirror = giteeMirror(url)
        val routes = when {
            mirror == null -> listOf(url)
            mirrorFirst -> listOf(mirror, url)
            else -> listOf(url, mirror)
        }
        var lastError: Exception? = null
        for (route in routes) {
            try {
                val body = download(route)
                // A success on a source with no mirror sets the flag to false, because mirror is
                // null. Fetching a custom source therefore puts the original route first again.
                mirrorFirst = route == mirror
                return body
            } catch (error: Exception) {
                lastError = error
            }
        }
        // Only the last route's message surfaces; earlier failures are dropped.
        throw IllegalArgumentException(lastError?.message ?: "下载失败")
    }

    private fun download(raw: String): String {
        // The mirror route is validated too, like any other starting address.
        var url = validate(raw)
        var connection = url.openConnection() as HttpURLConnection
        try {
            var redirects = 0
            while (true) {
                // Timeouts and headers are applied again because each redirect opens a fresh
                // connection.
                connection.connectTimeout = 8000
                connection.readTimeout = 15000
                // Redirects are followed by hand so that each target passes validate before it is
                // requested.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", "ZalbeTro/0.5.0")
                val code = connection.responseCode
                if (code !in listOf(301, 302, 303, 307, 308)) break
                // Five redirects are allowed. On the sixth 3xx response the counter already reads
                // 5, so it throws.
                if (redirects++ >= 5) throw IllegalArgumentException("重定向次数过多")
                // A 3xx without Location leaves the loop, and the 2xx check below then fails with
                // that 3xx code.
                val location = connection.getHeaderField("Location") ?: break
                // 每一跳都重新校验，防止被重定向到不允许的地址
                url = validate(URL(url, location).toString())
                connection.disconnect()
                connection = url.openConnection() as HttpURLConnection
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalArgumentException("服务器返回 HTTP $code")
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    if (output.size() > MAX_BYTES) throw IllegalArgumentException("题库文件超过 ${MAX_BYTES / 1_000_000} MB")
                }
                output
            }
            // The body is decoded as UTF-8, a leading byte-order mark is stripped and whitespace
            // is trimmed.
            return bytes.toString(Charsets.UTF_8.name()).removePrefix("\uFEFF").trim()
        } catch (error: IllegalArgumentException) {
            throw error
        } catch (error: Exception) {
            throw IllegalArgumentException("下载失败：${error.message ?: error.javaClass.simpleName}")
        } finally {
            // Disconnects the final connection. Earlier hops were disconnected inside the loop.
            connection.disconnect()
        }
    }
}
