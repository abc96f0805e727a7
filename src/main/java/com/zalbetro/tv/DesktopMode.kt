/*
 * Controls a home-screen entry for this package, found as an activity that answers the HOME
 * intent. It switches that entry on or off, reports which app is the current default home, and
 * opens the system home chooser. state gathers these facts into JSON. Because supported is fixed
 * to false, setEnabled throws before changing anything and state always reports enabled as false.
 * failToSystemHome still tries to disable the entry and always opens the chooser.
 */
package com.zalbetro.tv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONObject

/**
 * 电视桌面模式的开关、现状读取与故障兜底。
 * 此构建不带该能力：supported 恒为 false。
 */
object DesktopMode {
    val supported: Boolean get() = false

    private const val HOME_ACTIVITY = "com.zalbetro.tv.HomeActivity"
    private const val ALIAS_SUFFIX = ".HomeAlias"

    /** 读取电视桌面入口别名（先按目标活动解析，其次按别名后缀）。 */
    private fun alias(context: Context): ComponentName {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .setPackage(context.packageName)
        // MATCH_DISABLED_COMPONENTS lets the query find the entry even while it is disabled.
        val collection = context.packageManager.queryIntentActivities(
            intent, PackageManager.MATCH_DISABLED_COMPONENTS
        ).map { it.activityInfo }
        // Prefers an entry that targets the home activity and otherwise takes any name ending in
        // the alias suffix. If neither exists it throws IllegalStateException, which enabled and
        // failToSystemHome catch but setEnabled passes on.
        val name = collection.find { it.targetActivity == HOME_ACTIVITY }?.name
            ?: collection.find { it.name.endsWith(ALIAS_SUFFIX) }?.name
            ?: error("找不到电视桌面入口")
        return ComponentName(context.packageName, name)
    }

    fun enabled(context: Context): Boolean = try {
        // Only an explicit ENABLED setting counts. The manifest default state, or any lookup
        // failure such as a missing entry, gives false.
        context.packageManager.getComponentEnabledSetting(alias(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } catch (_: Exception) { false }

    /** 当前系统默认桌面的包名。 */
    fun currentHome(context: Context): String? = try {
        // Returns null when nothing resolves or the lookup throws.
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName
    } catch (_: Exception) { null }

    fun isDefault(context: Context): Boolean = currentHome(context) == context.packageName

    fun state(context: Context): JSONObject {
        val home = currentHome(context)
        // If the label lookup fails, homeLabel falls back to an empty string.
        val label = home?.let { pkg ->
            try {
                context.packageManager.getApplicationLabel(
                    context.packageManager.getApplicationInfo(pkg, 0)
                ).toString()
            } catch (_: Exception) { null }
        }
        return JSONObject()
            .put("supported", supported)
            .put("enabled", supported && enabled(context))
            .put("isDefault", home == context.packageName)
            .put("homePackage", home.orEmpty())
            .put("homeLabel", label.orEmpty())
    }

    /** 打开系统默认桌面选择器。 */
    fun openChooser(context: Context) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Diag.warn("Desktop", "open home chooser failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * 家长开关电视桌面：启用或停用入口别名；
     * 开启时，或关闭后本包仍是默认桌面时，拉起桌面选择器。
     */
    fun setEnabled(context: Context, on: Boolean): JSONObject {
        // Throws before the package manager is touched.
        if (!supported) error("这个安装包不带电视桌面")
        context.packageManager.setComponentEnabledSetting(
            alias(context),
            if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // Reads the setting back and throws if it did not take effect.
        if (enabled(context) != on) {
            error(if (on) "开启电视桌面失败" else "关闭电视桌面失败")
        }
        Diag.info("Desktop", "desktop ${if (on) "enabled" else "disabled"} by parent")
        // The chooser opens when turning on, so a new home can be picked. It also opens when
        // turning off while this package is still the default, so another home can be chosen.
        if (on || isDefault(context)) openChooser(context)
        return state(context)
    }

    /**
     * 电视桌面出错时兜底：停用入口（只停用，不卸载）并拉起系统桌面选择器。
     */
    fun failToSystemHome(context: Context, reason: String) {
        Diag.error("Desktop", "desktop failed, falling back to system home: $reason")
        // Errors are ignored so the chooser still opens even when the entry cannot be found.
        try {
            context.packageManager.setComponentEnabledSetting(
                alias(context),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        } catch (_: Exception) {}
        openChooser(context)
    }

}
