/*
 * Checks the device state that affects staying alive in the background: exemption from battery
 * optimization, whether notifications can be shown, USB debugging, developer options, and a
 * per-brand hint for where the autostart settings live. Each check catches its own exceptions and
 * returns a fixed fallback instead of throwing. This lets report call all of them in turn and
 * assemble one JSONObject together with the build identifiers. brandTip matches lowercase keywords
 * against manufacturer and brand, and the first matching branch wins.
 */
package com.zalbetro.tv

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONObject

/**
 * 常驻运行相关的系统状态检测：电池优化白名单、通知权限、USB 调试与开发者选项。
 * brandTip 按品牌给出自启动 / 后台运行的设置路径提示。
 */
object KeepAlive {

    @Suppress("DEPRECATION")
    fun ignoringBattery(context: Context): Boolean {
        // PowerManager has no isIgnoringBatteryOptimizations below API 23, so older devices are
        // reported as already exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            // Any failure counts as not exempt. This is the opposite default from
            // notificationsEnabled.
            false
        }
    }

    fun notificationsEnabled(context: Context): Boolean {
        return try {
            // On Android 13 and later, a missing POST_NOTIFICATIONS runtime grant returns false
            // without asking NotificationManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return false
            // areNotificationsEnabled exists only from API 24, so older versions are assumed to
            // have notifications enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.areNotificationsEnabled()
            } else true
        } catch (_: Exception) {
            // Any failure here counts as enabled.
            true
        }
    }

    /** USB 调试开关（Settings.Global.ADB_ENABLED==1）。 */
    fun usbDebugging(context: Context): Boolean = globalFlag(context, Settings.Global.ADB_ENABLED)

    /** 开发者选项总开关。 */
    fun developerOptions(context: Context): Boolean {
        return globalFlag(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
    }

    private fun globalFlag(context: Context, key: String): Boolean {
        return try {
            // A missing key reads as 0, so only an explicit 1 means on. A stored 2, for example,
            // yields false.
            Settings.Global.getInt(context.contentResolver, key, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /**
     * brandTip is requested with tv = false, so the phone table is used. For an unrecognized brand
     * it returns null, and org.json's put with a null value removes the key, so "brandTip" is then
     * absent.
     */
    fun report(context: Context): JSONObject = JSONObject()
        .put("ignoringBattery", ignoringBattery(context))
        .put("notifications", notificationsEnabled(context))
        .put("usbDebugging", usbDebugging(context))
        .put("developerOptions", developerOptions(context))
        .put("sdk", Build.VERSION.SDK_INT)
        .put("manufacturer", Build.MANUFACTURER)
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("android", Build.VERSION.RELEASE)
        .put("brandTip", brandTip(false))

    /** 按厂商 / 品牌返回自启动、后台运行的设置路径提示；未识别的品牌返回 null。 */
    fun brandTip(tv: Boolean): String? {
        // Manufacturer and brand are joined with a space and lowercased so a keyword in either one
        // matches. For example, "Xiaomi" and "Redmi" become "xiaomi redmi", which hits the xiaomi
        // branch.
        val b = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        // The TV table is checked top to bottom, and the first substring hit returns, so branch
        // order decides overlaps.
        if (tv) {
            return when {
                "tcl" in b -> "TCL 电视：设置 → 应用 → 题了个题 → 自启动，开启「允许自启动」"
                "hisense" in b || "vidaa" in b -> "海信电视：设置 → 应用管理 → 题了个题 → 权限 → 允许自启动"
                "skyworth" in b || "coocaa" in b -> "创维 / 酷开：设置 → 应用 → 题了个题 → 自启动权限，设为允许"
                "xiaomi" in b || "redmi" in b ->
                    "小米 / Redmi 电视：设置 → 应用 → 应用管理 → 题了个题，允许自启动，省电策略设为「无限制」。新版系统没有「应用管理」入口时不用强求：本页「管控服务」「开机自启」正常即可，需要跳转时点下面的「打开系统设置」"
                "changhong" in b -> "长虹电视：设置 → 应用管理 → 题了个题 → 允许后台运行"
                "huawei" in b || "honor" in b -> "华为 / 荣耀智慧屏：设置 → 应用 → 应用启动管理 → 题了个题 → 手动管理，全部允许"
                "sony" in b -> "索尼电视：设置 → 应用 → 题了个题 → 电池 → 不受限制"
                "samsung" in b -> "三星电视：设置 → 应用 → 题了个题 → 电池 → 不受限制"
                "lg" in b -> "LG 电视：设置 → 常规 → 应用 → 题了个题 → 电池 → 不限制"
                "philips" in b -> "飞利浦电视：设置 → 应用 → 题了个题 → 自启动 / 后台运行，设为允许"
                "sharp" in b -> "夏普电视：设置 → 应用管理 → 题了个题 → 自启动，设为允许"
                "konka" in b -> "康佳电视：设置 → 应用 → 题了个题 → 自启动，设为允许"
                "letv" in b -> "乐视电视：设置 → 应用管理 → 题了个题 → 自启动，设为允许"
                else -> null
            }
        }
        // The phone table is reached only when tv is false, and unmatched brands get null.
        return when {
            "xiaomi" in b || "redmi" in b || "poco" in b ->
                "小米 / Redmi / POCO 手机：设置 → 应用设置 → 应用管理 → 题了个题 → 自启动；省电策略 → 无限制"
            "huawei" in b || "honor" in b ->
                "华为 / 荣耀手机：设置 → 应用 → 应用启动管理 → 题了个题 → 手动管理，全部允许"
            "oppo" in b || "realme" in b || "oneplus" in b ->
                "OPPO / realme / 一加：设置 → 应用 → 自启动管理 → 题了个题；电池 → 允许后台活动"
            "vivo" in b || "iqoo" in b ->
                "vivo / iQOO：设置 → 应用与权限 → 权限管理 → 自启动 → 题了个题"
            "samsung" in b ->
                "三星手机：设置 → 电池 → 后台使用限制 → 从不休眠的应用，加入题了个题"
            "meizu" in b ->
                "魅族手机：设置 → 应用管理 → 权限 → 后台管理 → 允许后台运行"
            else -> null
        }
    }
}
