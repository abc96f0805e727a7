package com.zalbetro.tv

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.lang.ref.WeakReference

/**
 * Best-effort detection of the app currently in the foreground.
 *
 * Detection is stacked:
 *  1. OUR resumed Activity (outside multi-window) → null (we're in front).
 *  2. Sightings fed through [update] (WatchAccessibilityService while it is connected)
 *     → the foreground package + its Activity class.
 *  3. UsageStatsManager fallback, when usage access is granted.
 *  4. The last real (non-transient, not ours) package as a bridge.
 *
 * All caches expire ([STALE_MS]) so an old sighting can't label a much later screen.
 */
object Foreground {
    /** Most recent package to come to the foreground (including transient ones). */
    val lastPackage: String? get() = lastPackage_
    /**
     * Holds the raw latest sighting, including transient packages and our own. Only pauseOwn and
     * clearExternal ever clear it.
     */
    @Volatile private var lastPackage_: String? = null
    @Volatile private var lastClass: String? = null
    @Volatile private var lastPackageAt: Long = 0L   // elapsed ms of the last sighting

    /** Most recent non-transient package that isn't ours. */
    @Volatile private var lastRealPackage: String? = null
    @Volatile private var lastRealClass: String? = null
    @Volatile private var lastRealAt: Long = 0L
    @Volatile private var selfPackage: String? = null

    /**
     * A weak reference, so a destroyed Activity is not kept alive by this object.
     */
    private var ownActivity: WeakReference<Activity>? = null

    // UsageStats fallback cache.
    @Volatile private var usageLatest: String? = null
    @Volatile private var usageLatestClass: String? = null
    @Volatile private var usageQueriedAt: Long = 0L
    @Volatile private var usageLatestAt: Long = 0L

    /** A cache is only trusted this long after it was last observed. */
    const val STALE_MS = 30L * 60L * 1000L

    /**
     * Transient system packages (system UI, the bare framework "android" package, permission
     * and package-installer dialogs) that are never treated as a real foreground app.
     */
    private val TRANSIENT = setOf(
        "com.android.systemui", "android",
        "com.android.permissioncontroller", "com.google.android.permissioncontroller",
        "com.android.packageinstaller", "com.google.android.packageinstaller"
    )
    fun isTransient(pkg: String?): Boolean = pkg != null && pkg in TRANSIENT

    fun resumeOwn(activity: Activity) {
        ownActivity = WeakReference(activity)
        // Set before update() so that our own sighting is not recorded as the last real package.
        selfPackage = activity.packageName
        update(activity.packageName, activity.javaClass.name)
    }

    fun pauseOwn(activity: Activity) {
        if (ownActivity?.get() === activity) ownActivity = null
        // Only clears a sighting of our own package when none of our Activities is resumed, so an
        // external app reported in the meantime survives.
        if (ownActivity?.get() == null && lastPackage_ == activity.packageName) lastPackage_ = null
    }

    /** Records a foreground sighting. A blank package is ignored (never clears). */
    fun update(pkg: String?, className: String? = null) {
        if (pkg.isNullOrEmpty()) return
        lastPackage_ = pkg
        lastClass = className
        lastPackageAt = SystemClock.elapsedRealtime()
        // Until resumeOwn or current has set selfPackage, our own package can pass this check.
        // lastReal() and current() filter it out again.
        if (!isTransient(pkg) && pkg != selfPackage) {
            lastRealPackage = pkg
            lastRealClass = className
            lastRealAt = SystemClock.elapsedRealtime()
        }
    }

    /** Clear every external-foreground cache. */
    fun clearExternal() {
        lastPackage_ = null; lastClass = null
        lastRealPackage = null; lastRealClass = null
        lastPackageAt = 0; lastRealAt = 0
        usageLatest = null; usageLatestClass = null
        usageQueriedAt = 0; usageLatestAt = 0
    }

    /** Age every external-foreground sighting into the past by [millis], simulating expiry
     *  without waiting. The cached classes are kept. */
    fun backdateCaches(millis: Long) {
        // A zero timestamp becomes negative, and fresh() treats that as unset. Backdating by
        // STALE_MS + 1 (1,800,001 ms) expires every cache.
        lastPackageAt -= millis; lastRealAt -= millis; usageLatestAt -= millis
    }

    /** True when an observation at [at] is set and not older than [STALE_MS]. */
    private fun fresh(at: Long): Boolean =
        at > 0L && SystemClock.elapsedRealtime() - at <= STALE_MS

    /**
     * The Activity class for [pkg]: our own resumed Activity if it belongs to [pkg], else the
     * class from the live cache ([lastPackage]/[lastClass]), else the usage-stats track
     * ([usageLatest]), else the last real-foreground class. Null means "no class info".
     */
    fun currentClass(pkg: String): String? {
        // Our own Activity wins here even in multi-window mode, unlike in current().
        ownActivity?.get()?.takeIf { it.packageName == pkg }?.let { return it.javaClass.name }
        return when {
            lastPackage_ == pkg && lastClass != null -> lastClass
            usageLatest == pkg && usageLatestClass != null -> usageLatestClass
            lastRealPackage == pkg -> lastRealClass
            else -> null
        }
    }

    /** The last real external package seen, or null. */
    fun lastReal(): String? =
        lastRealPackage?.takeIf {
            it != selfPackage &&
                !(it == lastPackage_ && TRANSIENT.contains(it))
        }

    /** True when we have a resumed Activity. */
    fun hasResumedActivity(): Boolean = ownActivity?.get() != null

    /** Our currently-resumed Activity, or null when none. */
    fun resumedActivity(): Activity? = ownActivity?.get()

    /** Our resumed Activity if it is a [MainActivity] (or subclass), else null. */
    fun learningActivity(): Activity? = (ownActivity?.get() as? MainActivity)

    /** Well-known home-screen / launcher packages. */
    private val LAUNCHERS = setOf(
        // Google TV / Android TV reference
        "com.android.tv.launcher", "com.google.android.tvlauncher",
        "com.google.android.apps.tv.launcherx", "com.android.launcher", "com.android.launcher3",
        // TV vendors
        "com.tcl.launcher", "com.tcl.tv.launcher", "com.mitv.tvhome", "com.hisense.tv.launcher",
        "com.google.android.apps.nexuslauncher",
        // OEM phones/tablets
        "com.miui.home", "com.sec.android.app.launcher", "com.huawei.android.launcher",
        "com.oppo.launcher", "com.vivo.launcher",
        // Assorted Android-TV-box vendors
        "com.skyworth.launcher", "com.coocaa.launcher", "com.changhong.launcher",
        "com.philips.launcher", "com.sony.dtv.launcher", "com.mediatek.launcher",
        "com.amlogic.launcher", "com.dangbei.launcher", "com.hisense.vidaa.launcher",
        "com.tcl.tv.launcherx", "com.ktc.launcher", "com.haier.launcher"
    )

    /** True when [pkg] is a known home-screen launcher. */
    fun isLauncher(pkg: String?): Boolean = pkg != null && LAUNCHERS.contains(pkg)

    /**
     * Best-effort current foreground package, or null if we are in front/unknown/stale.
     */
    fun current(context: Context): String? {
        val selfPkg = context.packageName
        if (selfPackage == null) selfPackage = selfPkg
        // Our own Activity counts as "in front" unless it is in multi-window mode (API 24+).
        ownActivity?.get()?.takeIf {
            // isInMultiWindowMode exists only from API 24. Below that, any resumed Activity of
            // ours means we are in front.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !it.isInMultiWindowMode
        }?.let { return null }

        // Accessibility tracking first, then usage stats, then the real-foreground bridge.
        if (WatchAccessibilityService.connected) {
            val live = lastPackage_?.takeIf {
                // Only the live sighting must be fresh here. An expired one falls through to usage
                // stats and then to the real-foreground track.
                it != selfPkg && !isTransient(it) && fresh(lastPackageAt)
            }
            if (live != null) return live
            if (hasUsageAccess(context)) {
                usageFallback(context)?.takeIf { it != selfPkg && !isTransient(it) }?.let { return it }
            }
            // lastRealPackage is never transient, because update() excludes transient packages.
            lastRealPackage?.takeIf { it != selfPkg && fresh(lastRealAt) }?.let { return it }
            return null
        }

        // No accessibility: usage stats if granted, else the real-foreground track.
        if (!hasUsageAccess(context)) {
            return lastRealPackage?.takeIf { it != selfPkg && fresh(lastRealAt) }
        }
        return usageFallback(context)?.takeIf { it != selfPkg && !isTransient(it) }
    }

    private fun usageFallback(context: Context): String? {
        try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()

            var evPkg: String? = null
            var evCls: String? = null
            var evAge = 0L
            // Continue from the previous query when it was recent, else look back one day.
            val from = if (usageQueriedAt > 0L && now - usageQueriedAt <= 60L * 60L * 1000L && now >= usageQueriedAt)
                // Otherwise look back one day (86,400,000 ms).
                usageQueriedAt - 2_000L else now - 86_400_000L
            val events = usm.queryEvents(from, now)
            val e = UsageEvents.Event()
            // Events arrive in time order, so the last matching resume wins.
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                val pkg = e.packageName ?: continue
                if (e.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
                if (isTransient(pkg) || pkg == context.packageName) continue
                evPkg = pkg
                evCls = e.className
                // Age of the latest matching resume.
                evAge = (now - e.timeStamp).coerceAtLeast(0L)
            }
            // Recorded even when nothing matched. An earlier usageLatest then stays, still subject
            // to fresh().
            usageQueriedAt = now
            if (evPkg != null) {
                usageLatest = evPkg; usageLatestClass = evCls
                // Back-date the observation to when the resume event happened.
                usageLatestAt = (SystemClock.elapsedRealtime() - evAge).coerceAtLeast(1L)
            }
            usageLatest?.takeIf { !isTransient(it) && fresh(usageLatestAt) }?.let { return it }

            // Daily aggregates carry no Activity class. Only packages used in the last 30 minutes
            // (matching STALE_MS) qualify, and the most recent wins.
            val candidate: UsageStats = try {
                usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86_400_000L, now)
                    ?.asSequence()
                    ?.filter {
                        it.lastTimeUsed > 0L &&
                            now - it.lastTimeUsed <= STALE_MS &&
                            !isTransient(it.packageName) &&
                            it.packageName != context.packageName
                    }
                    ?.maxByOrNull { it.lastTimeUsed }
            } catch (ex: Exception) {
                null
            } ?: return null

            usageLatest = candidate.packageName
            usageLatestClass = null
            // Back-date by the sample's age so an older fallback ages out on time.
            val age = (now - candidate.lastTimeUsed).coerceAtLeast(0L)
            usageLatestAt = (SystemClock.elapsedRealtime() - age).coerceAtLeast(1L)
            return candidate.packageName
        } catch (ex: Exception) {
            // Any failure, such as a missing service, reads as "unknown".
            return null
        }
    }

    /** PACKAGE_USAGE_STATS is "special access" — present only when the user enabled it. */
    fun hasUsageAccess(context: Context): Boolean = try {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Q added unsafeCheckOpNoThrow, and checkOpNoThrow is deprecated there.
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.packageName)
        }
        // Only MODE_ALLOWED counts, so MODE_DEFAULT is treated as not granted.
        mode == AppOpsManager.MODE_ALLOWED
    } catch (ex: Exception) {
        false
    }
}
