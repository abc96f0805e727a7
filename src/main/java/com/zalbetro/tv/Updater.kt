/*
 * Checks for a newer app build, caches the result and a diagnostic log in Prefs, and builds a
 * status object for a settings screen. check() serves the cached Info while it is under six hours
 * old and otherwise runs checkNow on a daemon thread, while startCheck always runs it but allows
 * only one such run at a time. checkNow is synchronized, queries Pgyer.info, and writes the Info,
 * the check time and the log through Prefs, which cachedInfo, status and the freshness test all
 * read back. saveSettings validates user-supplied API and mirror URLs and zeroes the check time.
 */
package com.zalbetro.tv

import android.content.Context
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manual-update client: asks 蒲公英 (Pgyer) for the latest build and caches
 * the result plus a diagnostic log in Prefs.
 */
object Updater {

    /**
     * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000, kept in Long arithmetic by the L
     * suffix.
     */
    private const val CACHE_MS = 6L * 60 * 60 * 1000   // force re-check after 6h

    const val OWNER_REPO = "example-owner/ZalbeTro"

    /** 更新接口地址（可由用户自定义）。 */
    fun api(ctx: Context): String = Prefs.updateApi(ctx)

    /** No built-in mirrors. */
    val DEFAULT_MIRRORS: List<String> = emptyList()

    /** 当前镜像列表：用户保存了就用用户的（可留空=直连），没保存才用默认。 */
    fun mirrors(ctx: Context): List<String> {
        // A never-saved setting (null) falls back to the defaults, while a saved blank string
        // gives an empty list because its single blank piece fails the https filter.
        val raw = Prefs.updateMirrors(ctx) ?: return DEFAULT_MIRRORS
        // Entries may be separated by newline, comma or space; non-https entries are dropped and a
        // trailing slash is added before distinct, so two entries differing only by that slash
        // collapse into one.
        return raw.split('\n', ',', ' ')
            .map { it.trim() }
            .filter { it.startsWith("https://") }
            .map { if (it.endsWith("/")) it else "$it/" }
            .distinct()
    }

    /**
     * 给 APK 下载用的候选地址列表：[(tag, url), ...]。目前只有直连地址。
     */
    fun downloadCandidates(ctx: Context, url: String): List<Pair<String, String>> =
        listOf("" to url)

    /**
     * One check result; it round-trips through toJson and cachedInfo, so a new field has to be
     * added in both.
     */
    data class Info(
        val latest: String,
        val current: String,
        val force: Boolean,
        val notes: String,
        val url: String,
        val sha256: String = "",   // APK 摘要
        val source: String = "",
    )

    fun check(ctx: Context, forceRefresh: Boolean = false, onResult: (Info?) -> Unit) {
        val checked = Prefs.updateCheckedAt(ctx)
        val cached = cachedInfo(ctx)
        // The check time is stamped after failed checks too, and saveSettings sets it to 0, which
        // makes this false.
        val fresh = System.currentTimeMillis() - checked < CACHE_MS
        // Example: an Info cached five hours ago is handed back at once on the caller's thread; at
        // seven hours, or with forceRefresh, the callback runs later on a background thread, so
        // callers cannot assume either thread.
        if (!forceRefresh && cached != null && fresh) {
            onResult(cached); return
        }
        // This path leaves checkingFlag alone, so checking stays false while it runs; the
        // synchronized checkNow still serializes it with startCheck.
        Thread {
            val (info, _) = checkNow(ctx)
            onResult(info)
        }.apply { isDaemon = true }.start()
    }

    private val checkingFlag = AtomicBoolean(false)

    val checking: Boolean get() = checkingFlag.get()

    /** 忽略缓存，立刻对外请求一次。已有在跑就不重复。 */
    fun startCheck(ctx: Context) {
        // compareAndSet lets exactly one caller flip the flag from false to true; the others
        // return at once, and the finally block clears it even when checkNow throws.
        if (!checkingFlag.compareAndSet(false, true)) return
        Thread {
            try { checkNow(ctx) } finally { checkingFlag.set(false) }
        }.apply { isDaemon = true }.start()
    }

    /** 实际请求一次并落盘（缓存 + 诊断日志）。同步、调用方自行放到后台线程。 */
    @Synchronized
    fun checkNow(ctx: Context): Pair<Info?, JSONArray> {
        val items = JSONArray()
        val current = currentVersion(ctx)
        val code = currentVersionCode(ctx)
        val started = System.currentTimeMillis()
        // A null from Pgyer.info is treated as no update and logged as a successful call.
        val info = try {
            val pInfo = Pgyer.info(ctx, current, code)
            items.put(JSONObject()
                .put("source", "").put("", pInfo != null)
                .put("", System.currentTimeMillis() - started)
                .put("message", pInfo?.latest ?: "当前已是最新版本"))
            pInfo
        } catch (e: Exception) {
            Diag.error("Update", "Pgyer check failed", e)
            items.put(JSONObject()
                .put("source", "").put("", false)
                .put("", System.currentTimeMillis() - started)
                .put("message", e.message?.take(160) ?: e.javaClass.simpleName))
            // A failed check keeps the update found before.
            cachedInfo(ctx)
        }
        // A null info clears the cache, since cachedInfo returns null when the stored value is
        // empty.
        Prefs.setUpdateInfo(ctx, info?.let { toJson(it).toString() } ?: "")
        // Stamped on failure as well, so check() will not retry a failed query until CACHE_MS has
        // passed.
        Prefs.setUpdateCheckedAt(ctx, System.currentTimeMillis())
        Prefs.setUpdateLog(ctx, JSONObject()
            .put("", System.currentTimeMillis())
            .put("items", items)
            .toString()
        )
        return info to items
    }

    fun toJson(info: Info): JSONObject = JSONObject()
        .put("latest", info.latest)
        .put("current", info.current)
        .put("force", info.force)
        .put("notes", info.notes)
        .put("url", info.url)
        .put("sha256", info.sha256)
        .put("source", info.source)

    fun cachedInfo(ctx: Context): Info? {
        val s = Prefs.updateInfo(ctx)
        if (s.isEmpty()) return null
        // Missing fields fall back to the opt defaults (empty text, false); unparsable JSON gives
        // null, the same as having no cache.
        return try {
            val o = JSONObject(s)
            Info(o.optString("latest"), o.optString("current"),
                 o.optBoolean("force"), o.optString("notes"),
                 o.optString("url"), o.optString("sha256"),
                 o.optString("source"))
        } catch (_: Exception) { null }
    }

    /**
     * Drops any build suffix from '+' on, then compares the core before '-' part by part as
     * integers from the left, with missing or non-numeric parts counting as 0; the first
     * difference decides.
     */
    fun isNewer(latest: String, current: String): Boolean {
        val a = latest.trim().removePrefix("").removePrefix("").substringBefore('+')
        val b = current.trim().removePrefix("").removePrefix("").substringBefore('+')
        // An empty latest never counts as newer.
        if (a.isEmpty()) return false
        val pa = a.substringBefore('-').split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val pb = b.substringBefore('-').split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i) ?: 0
            val y = pb.getOrNull(i) ?: 0
            if (x != y) return x > y
        }
        val pre = a.substringAfter('-', "")
        val prb = b.substringAfter('-', "")
        // With equal cores, a release outranks a prerelease, and two releases compare as equal, so
        // the result is false.
        return when {
            pre.isEmpty() && prb.isEmpty() -> false
            pre.isEmpty() && prb.isNotEmpty() -> true
            pre.isNotEmpty() && prb.isEmpty() -> false
            else -> {
                // Prerelease identifiers are compared pairwise: numbers numerically, a number
                // ranking below text, text lexically; if all shared identifiers match, the side
                // with more identifiers wins.
                val ia = pre.split(*charArrayOf())
                val ib = prb.split(*charArrayOf())
                for (i in 0 until minOf(ia.size, ib.size)) {
                    val ai = ia[i]; val bi = ib[i]
                    if (ai == bi) continue
                    val an = ai.toIntOrNull(); val bn = bi.toIntOrNull()
                    return when {
                        an != null && bn != null -> an > bn
                        an != null -> false
                        bn != null -> true
                        else -> ai > bi
                    }
                }
                ia.size > ib.size
            }
        }
    }

    /**
     * Any lookup failure or a missing versionName falls back to 0.0.0.
     */
    fun currentVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0.0.0"
    } catch (_: Exception) { "0.0.0" }

    fun currentVersionCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from Android P; older releases only offer the deprecated Int
        // versionCode, and the Long is narrowed with toInt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Exception) { 0 }

    /** 版本号严格大于当前时返回该 Info；否则 null。 */
    fun newerThanCurrent(ctx: Context, info: Info?): Info? =
        info?.takeIf { isNewer(it.latest, currentVersion(ctx)) }

    /** 当前版本 + 缓存 Info + 上次检查时间戳 + 正在检查标志 + 诊断日志JSON。 */
    fun status(ctx: Context): JSONObject {
        val info = cachedInfo(ctx)
        // A missing or unparsable log becomes an empty object, so the log fields fall back to
        // defaults instead of failing the whole status.
        val log = try { JSONObject(Prefs.updateLog(ctx)) } catch (_: Exception) { JSONObject() }
        return JSONObject()
            .put("current", currentVersion(ctx))
            .put("latest", info?.latest ?: "")
            .put("hasUpdate", newerThanCurrent(ctx, info) != null)
            .put("notes", info?.notes ?: "")
            .put("source", info?.source ?: "")
            .put("url", info?.url ?: "")
            .put("checkedAt", Prefs.updateCheckedAt(ctx))
            .put("checking", checking)
            .put("logAt", log.optLong(""))
            .put("api", api(ctx))
            .put("mirrors", JSONArray(mirrors(ctx)))
            .put("defaultMirrors", JSONArray(DEFAULT_MIRRORS))
            .put("lastDownloadSource", Prefs.updateLastSource(ctx))
            .put("canInstall", ApkInstaller.canInstall(ctx))
            .put("installError", Prefs.updateInstallError(ctx))
            .put("log", log.optJSONArray("items") ?: JSONArray())
    }

    /** 保存自定义更新接口与镜像设置。 */
    fun saveSettings(ctx: Context, input: JSONObject): JSONObject {
        // Only keys present in input are changed, and an empty api is accepted and stored as is.
        if (input.has("api")) {
            val v = input.optString("api").trim()
            if (v.isNotEmpty() && !v.startsWith("https://"))
                throw IllegalArgumentException("自定义更新地址需要以 https:// 开头")
            Prefs.setUpdateApi(ctx, v)
        }
        // mirrors 字段可省略（不提交）。
        if (input.has("mirrors")) {
            val raw = input.get("mirrors")
            // Mirrors may come as a JSON array or as one string split on newline or comma; unlike
            // mirrors(), spaces do not separate entries here.
            val lines = if (raw is JSONArray)
                (0 until raw.length()).map { raw.optString(it) }
            else raw.toString().split('\n', ',')
            val cleaned = lines.map { it.trim() }.filter { it.isNotEmpty() }
            // Throwing here stores nothing for mirrors, but an api value from above has already
            // been saved by then.
            cleaned.forEach {
                if (!it.startsWith("https://"))
                    throw IllegalArgumentException("镜像地址需要以 https:// 开头：$it")
            }
            // Blank entries are removed before this limit is counted, and the list is validated
            // even when resetMirrors stores null so that mirrors() returns DEFAULT_MIRRORS.
            if (cleaned.size > 10) throw IllegalArgumentException("最多填写 10 个镜像")
            // 空列表 = "不加任何镜像"；resetMirrors 为真时恢复默认。
            Prefs.setUpdateMirrors(ctx,
                if (input.optBoolean("resetMirrors")) null else cleaned.joinToString("\n")
            )
        }
        // 配置变了，下次再检查立即生效。
        Prefs.setUpdateCheckedAt(ctx, 0L)
        // Hands back the refreshed status so the caller can show the saved values without a second
        // request.
        return status(ctx)
    }
}
