/*
 * Handles the result broadcast of a package-installer session and records the outcome in Prefs. On
 * success it clears the stored error and the in-progress flag. When the system asks for user
 * confirmation, it launches the confirmation activity or, failing that,
 * ApkInstaller.fallbackToView. Any other status becomes a readable error message. The in-progress
 * flag stays set only while a confirm page or fallback installer is open.
 */
package com.zalbetro.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.zalbetro.tv.INSTALL_RESULT") return
        // A missing status extra defaults to Int.MIN_VALUE, which falls through to the generic "状态
        // -2147483648" message.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            Int.MIN_VALUE
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Diag.info("Install", "install succeeded")
                Prefs.setUpdateInstallError(context, "")
                Prefs.setUpdateInProgress(context, false)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33+ uses the typed getParcelableExtra; older releases use the deprecated
                // overload.
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                GateService.allowInstallPage()
                val started = confirmIntent?.let {
                    try {
                        // A receiver's context is not an activity, so starting one needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(it)
                        Diag.info("Install", "user confirm page started")
                        true
                    } catch (e: Exception) {
                        Diag.warn("Install", "cannot start confirm page: ${e.javaClass.simpleName}")
                        false
                    }
                } ?: false
                // The fallback is tried only when the confirm page did not start; the error is
                // recorded only when both fail.
                if (!started && ApkInstaller.fallbackToView(context)) {
                    Diag.info("Install", "fallback installer started")
                } else if (!started) {
                    Prefs.setUpdateInstallError(
                        context,
                        ApkInstaller.lastError.ifEmpty { "无法打开安装确认页" }
                    )
                    Prefs.setUpdateInProgress(context, false)
                }
            }
            else -> {
                val friendly = when (status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> "等待用户确认安装"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "安装被取消"
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> "系统禁止安装这个应用"
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> "安装包与已安装版本冲突"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "安装包与这台电视的系统不兼容"
                    PackageInstaller.STATUS_FAILURE_INVALID -> "安装包无效或已损坏"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "电视存储空间不足"
                    else -> "安装失败（状态 $status）"
                }
                // For example, STATUS_FAILURE_STORAGE with message "x" gives "电视存储空间不足：x".
                val finalMessage = if (message.isBlank()) friendly else "$friendly：$message"
                Diag.error("Install", "install failed status=$status message=$message")
                // The stored error is capped at 300 characters.
                Prefs.setUpdateInstallError(context, finalMessage.take(300))
                Prefs.setUpdateInProgress(context, false)
            }
        }
    }
}
