/*
 * Wraps Bugly crash reporting behind stored user consent. init runs once per process, and only
 * while consent is set in Prefs. initWithConsent stores consent and clears the flag to force a new
 * attempt. Reports are posted only after init has succeeded. revoke clears stored consent alone,
 * so a reporter already running goes on until the process restarts.
 */
package com.zalbetro.tv

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

/**
 * Bugly 崩溃上报封装。仅在用户主动同意后初始化。
 *
 * 同意状态存在 Prefs.buglyConsent()；撤回同意在下次重启后生效。
 */
object BuglyInit {
    private const val APP_ID = "YOUR_BUGLY_APP_ID"
    /**
     * Set only after the SDK calls succeed. A failed init leaves it false, so a later init tries
     * again.
     */
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        if (!Prefs.buglyConsent(context)) return
        try {
            CrashReport.initCrashReport(
                context.applicationContext,
                APP_ID,
                false, // 非调试模式
            )
            CrashReport.setAppVersion(context.applicationContext, "0.5.0")
            initialized = true
            Diag.info("Bugly", "initialized version=0.5.0")
        } catch (e: Exception) {
            Diag.warn("Bugly", "init failed: ${e.message}")
        }
    }

    /**
     * 记录同意并立即初始化。
     * initialized 置 false 让 init 重新执行。
     */
    fun initWithConsent(context: Context) {
        Prefs.setBuglyConsent(context, true)
        // Clearing the flag makes init call initCrashReport again even if this process already
        // initialized.
        initialized = false
        init(context)
    }

    /** 上报权限丢失；未初始化时不做任何事。 */
    fun reportPermissionLost(name: String, detail: String) {
        // Without a successful init, nothing is posted and no diag line is written.
        if (!initialized) return
        try {
            // The loss is posted as a caught exception, with name and detail in its message.
            CrashReport.postCatchedException(
                RuntimeException("PermissionLost: $name — $detail")
            )
            Diag.warn("Bugly", "reported permission loss: $name")
        } catch (e: Exception) {
            Diag.warn("Bugly", "reportException failed: ${e.message}")
        }
    }

    /**
     * 撤回同意；当前进程里已初始化的上报要到重启后才停止。
     */
    fun revoke(context: Context) {
        // initialized is left as it is, so reportPermissionLost keeps posting in this process.
        Prefs.setBuglyConsent(context, false)
        Diag.info("Bugly", "consent revoked, will take effect after restart")
    }
}
