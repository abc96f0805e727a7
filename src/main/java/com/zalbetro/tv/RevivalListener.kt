/*
 * Runs a recovery round that checks whether GateService is up and, if not, starts it again. Each
 * round runs on the main-thread handler. The round state is the checking and attempt fields, and
 * checkGate reads and reschedules itself through the single check Runnable. Rounds can be sped up
 * but never run in parallel: a new trigger during a round either resets the retry count or is
 * ignored. The companion's connected flag and enabled() let other code tell whether the listener
 * is bound and whether the system has granted it access.
 */
package com.zalbetro.tv

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Log

/**
 * 通知监听服务：只要被系统绑定着，就负责在 GateService 没有运行时把它拉起来。
 *
 * onCreate、onListenerConnected 与用户解锁（API 24+，USER_UNLOCKED 接收器）都会触发一轮检查，
 * 之后按 DELAYS 的短延迟重试，直到门服务已在运行、尚未完成引导，或重试次数用完。
 */
class RevivalListener : NotificationListenerService() {

    /**
     * Lifecycle callbacks and a receiver registered without its own handler both run on the main
     * thread, so checking and attempt are only touched from that one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a round is active; checkGate exits at once when this is false, so a run that was
     * already queued after finish or onDestroy does nothing.
     */
    private var checking = false
    /**
     * Index into DELAYS shared by the locked wait and the restart retries, so retries spent while
     * the user is locked leave fewer for after unlock, unless the unlock signal resets the count.
     */
    private var attempt = 0
    private var watchingUnlock = false
    /**
     * One Runnable instance, so removeCallbacks(check) can cancel whichever retry is pending.
     */
    private val check = Runnable { checkGate() }
    private val unlocked = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            startRecovery("user unlocked")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The USER_UNLOCKED broadcast and UserManager.isUserUnlocked are only used from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val filter = IntentFilter("android.intent.action.USER_UNLOCKED")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 a runtime receiver must declare whether it is exported;
                    // NOT_EXPORTED stops other apps from sending to it.
                    registerReceiver(unlocked, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(unlocked, filter)
                }
                // Only set after registration succeeds, so onDestroy unregisters only a receiver
                // that was really registered.
                watchingUnlock = true
            } catch (_: Exception) {
            }
        }
        log("created")
        startRecovery("service created")
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = true
        log("connected")
        startRecovery("listener connected")
    }

    override fun onListenerDisconnected() {
        connected = false
        log("disconnected")
        super.onListenerDisconnected()
    }

    /**
     * Starts a fresh round with a zero retry count, or, during a round, lets only the unlock and
     * connect signals restart it.
     */
    private fun startRecovery(reason: String) {
        if (checking) {
            // 已在检查中：只有解锁和连接这两个信号会把重试计数清零并立即重查
            if (reason != "user unlocked" && reason != "listener connected") return
            // The pending delayed retry is removed first so that check is not run twice.
            handler.removeCallbacks(check)
            attempt = 0
            log("recovery accelerated: $reason")
            handler.post(check)
            return
        }
        checking = true
        attempt = 0
        log("recovery start: $reason")
        handler.post(check)
    }

    private fun checkGate() {
        if (!checking) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val userManager = getSystemService(Context.USER_SERVICE) as UserManager
            // While the user is still locked, the code only waits: the six delays add up to 137 s,
            // and then the round ends without starting anything.
            if (!userManager.isUserUnlocked) {
                if (attempt < DELAYS.size) {
                    handler.postDelayed(check, DELAYS[attempt++])
                    return
                }
                finish("still locked")
                return
            }
        }
        if (GateService.running) {
            finish("gate running")
            return
        }
        if (!Prefs.onboarded(this)) {
            finish("not onboarded")
            return
        }
        // Called on every pass that finds the gate stopped; whether it worked is seen on the next
        // pass through GateService.running.
        GateService.ensureRunning(this, "listener")
        // If the gate never shows as running, ensureRunning is called at about 0, 2, 7, 17, 37, 77
        // and 137 s, and the seventh pass ends the round.
        if (attempt >= DELAYS.size) {
            finish("retry window exhausted")
            return
        }
        handler.postDelayed(check, DELAYS[attempt++])
    }

    private fun finish(result: String) {
        checking = false
        // Cancels any retry still queued so that a finished round cannot go on by itself.
        handler.removeCallbacks(check)
        log("recovery done: $result (gate=${GateService.running})")
    }

    private fun log(message: String) {
        Log.i("ZalbeTro-Revival", message)
        Diag.info("Service", "RevivalListener: $message")
    }

    override fun onDestroy() {
        // Cleared before removing callbacks so a run already dispatched exits at its checking
        // guard.
        checking = false
        connected = false
        handler.removeCallbacks(check)
        if (watchingUnlock) {
            try {
                unregisterReceiver(unlocked)
            } catch (_: Exception) {
            }
        }
        watchingUnlock = false
        super.onDestroy()
    }

    companion object {
        private val DELAYS = longArrayOf(2000L, 5000L, 10000L, 20000L, 40000L, 60000L)

        /**
         * Volatile so readers on other threads see the latest bind state written by the connect
         * and disconnect callbacks.
         */
        @Volatile
        var connected = false
            private set

        /** 本监听器是否出现在系统已授权的通知监听列表里。 */
        fun enabled(context: Context): Boolean {
            // The secure setting holds flattened component names joined by ':'. Each entry is
            // parsed and its package and class are compared, so both the short form "pkg/.Cls" and
            // the full form match; a null setting or any exception yields false.
            try {
                val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                val mine = ComponentName(context, RevivalListener::class.java)
                if (flat?.split(':')?.any { entry ->
                        val name = ComponentName.unflattenFromString(entry)
                        name != null && name.packageName == mine.packageName && name.className == mine.className
                    } == true
                ) {
                    return true
                }
            } catch (_: Exception) {
            }
            return false
        }

        fun component(context: Context): String =
            ComponentName(context, RevivalListener::class.java).flattenToString()

        /**
         * Gives the shell command that grants this listener access from a connected computer,
         * using the full flattened component name.
         */
        fun adbCommand(context: Context): String =
            "adb shell cmd notification allow_listener " + component(context)
    }
}
