/*
 * Decides whether a foreground package is system Settings that should be blocked, and keeps a
 * separate timed grant window. blocked() combines the caller's flags with isSettings(), which
 * checks the package that resolves ACTION_SETTINGS and a fixed package set.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings

/**
 * Blocks transient entry into Android system Settings while its authorization is
 * enabled and study monitoring is active.
 */
object SystemSettingsGuard {
    const val GRACE_MS = 120_000L

    /**
     * Deadline on the elapsedRealtime clock, and 0 makes active() false. Example: grant() at
     * elapsed 500,000 sets it to 620,000.
     */
    @Volatile private var until = 0L
    @Volatile private var resolved = false
    private var resolvedPackage: String? = null
    private val KNOWN = setOf(
        "com.android.settings",
        "com.android.tv.settings",
        "com.google.android.tv.settings"
    )

    fun active(now: Long = SystemClock.elapsedRealtime()): Boolean = now < until

    fun grant(durationMs: Long = GRACE_MS) {
        until = SystemClock.elapsedRealtime() + durationMs
    }

    fun revoke() {
        until = 0L
    }

    fun settingsPackage(context: Context): String? {
        // Double-checked lock: the lookup runs once, and a null result is cached too, so it is
        // never retried.
        if (!resolved) synchronized(this) {
            if (!resolved) {
                resolvedPackage = context.packageManager
                    .resolveActivity(Intent(Settings.ACTION_SETTINGS), 0)
                    ?.activityInfo?.packageName
                resolved = true
            }
        }
        return resolvedPackage
    }

    fun isSettings(context: Context, pkg: String): Boolean =
        pkg == settingsPackage(context) || pkg in KNOWN

    fun blocked(
        context: Context,
        awake: Boolean,
        monitoring: Boolean,
        free: Boolean,
        pkg: String?,
        blockSettings: Boolean,
        recentlyVerified: Boolean
    ): Boolean = awake && monitoring && !free && pkg != null &&
        isSettings(context, pkg) && blockSettings && !recentlyVerified
}
