/*
 * Starts the gate service after boot or a self-update and revives it on wake-type broadcasts.
 * Boot-like actions, including vendor variants, pass an unlock check. They then restore owner
 * policy, clear the update flag, notify Watchdog (except on update), run GuardSync and start
 * GateService tagged boot or update. A wake action heals GuardSync and restarts the service only
 * when the service is not running and onboarding is done. Any other action is ignored.
 */
package com.zalbetro.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.UserManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action does nothing.
        val action = intent?.action ?: return
        if (action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "com.tcl.android.intent.action.BOOT_COMPLETED",
                "com.hisense.intent.action.BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON",
            )
        ) {
            // 唤醒类事件：服务没在运行且已完成引导时才自愈拉起。
            if (action in setOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT,
                    ConnectivityManager.CONNECTIVITY_ACTION, "com.zalbetro.tv.REVIVE")
                && !GateService.running && Prefs.onboarded(context)) {
                GuardSync.heal(context)
                GateService.ensureRunning(context, "revive")
            }
            return
        }

        // 用户尚未解锁（直接启动阶段）时不处理。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A missing UserManager yields null, which is not equal to false, so it counts as
            // unlocked.
            val lockedOut = (context.getSystemService(Context.USER_SERVICE) as? UserManager)
                ?.isUserUnlocked == false
            if (lockedOut) return
        }

        // 开机和更新后都恢复一次所有者策略。
        UninstallGuard.restoreOwnerPolicy(context)
        // 清掉残留的“更新进行中”标志。
        Prefs.setUpdateInProgress(context, false)

        // Watchdog is told only on boot actions, not after a package replacement.
        if (action != Intent.ACTION_MY_PACKAGE_REPLACED) Watchdog.bootBroadcast(context)
        GuardSync.ensure(context)

        GuardSync.heal(context)

        // The tag is "update" for a package replacement and "boot" for every other boot-like
        // action.
        GateService.ensureRunning(context, if (action == Intent.ACTION_MY_PACKAGE_REPLACED) "update" else "boot")
    }
}
