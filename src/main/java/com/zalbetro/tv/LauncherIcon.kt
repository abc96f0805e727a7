/*
 * Shows or hides the app's launcher entry by switching the enabled state of a launcher activity
 * found at runtime. alias resolves that component, hidden reads its state, and setHidden writes
 * the new state and then confirms it by reading back through hidden.
 */
package com.zalbetro.tv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

/**
 * 「题了个题」桌面图标显隐：启用或禁用桌面入口组件。
 *
 * 入口组件名在运行时从 PackageManager 查询：优先取 targetActivity 为 MainActivity 的入口，
 * 否则取名称以 .Launcher 结尾的入口。
 */
object LauncherIcon {

    private fun alias(context: Context): ComponentName {
        val pm = context.packageManager
        val launcherQuery = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName)
        // MATCH_DISABLED_COMPONENTS keeps the entry findable after it has been disabled. Without
        // it, showing the icon again could not locate the component.
        val resolved = pm.queryIntentActivities(
            launcherQuery,
            PackageManager.MATCH_DISABLED_COMPONENTS
        ).map { it.activityInfo }
        val activityName = resolved
            .firstOrNull { it.targetActivity == MainActivity::class.java.name }
            ?.name
            ?: resolved.firstOrNull { it.name.endsWith(".Launcher") }?.name
            ?: error("找不到桌面入口")
        return ComponentName(context.packageName, activityName)
    }

    /**
     * Only an explicit DISABLED state counts as hidden, and any failure reads as visible.
     */
    fun hidden(context: Context): Boolean = try {
        context.packageManager.getComponentEnabledSetting(
            alias(context)
        ) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    } catch (e: Exception) {
        false
    }

    /** 切换状态，并以 PackageManager 回读结果作为唯一成功判据。 */
    fun setHidden(context: Context, hidden: Boolean): Boolean {
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.packageManager.setComponentEnabledSetting(
            alias(context),
            if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        val confirmed = this.hidden(context)
        if (confirmed != hidden) {
            // Because hidden returns false on failure, an unreadable state after hiding also ends
            // up here.
            throw IllegalStateException(if (hidden) "隐藏桌面图标失败" else "恢复桌面图标失败")
        }
        return confirmed
    }
}
