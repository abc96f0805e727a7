package com.zalbetro.tv

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject

/** 进程内共享的运行时：数据、学习引擎与本机网页服务，由任一组件首次调用 ensure 时建立。 */
object DeviceRuntime {
    lateinit var appContext: Context
        private set
    lateinit var store: LocalStore
        private set
    lateinit var learning: LearningEngine
        private set
    private var server: LocalServer? = null

    @Synchronized
    fun ensure(context: Context) {
        val app = context.applicationContext
        if (::appContext.isInitialized && appContext === app) return
        appContext = app
        (app as Application).registerActivityLifecycleCallbacks(ForegroundTracker)
        CrashDetector.install(app)
        // With consent already given, the report of a crash in the last run is sent at this start.
        val crashEndpoint = Prefs.crashEndpoint(app)
        if (Prefs.crashUploadConsent(app) && crashEndpoint.isNotBlank()) Diag.uploadPendingCrash(app, crashEndpoint, Prefs.crashToken(app))
        ProcessHealth.noteProcessStart(app)
        BuglyInit.init(app)
        store = LocalStore(app)
        SeedAssets.ensureQuestions(app, store)
        learning = LearningEngine(app, store)
        LearningNavigation.start(learning)
        server?.stop()
        server = LocalServer(app, Prefs.localPort(app)).also { it.start() }
    }

    /** The LAN addresses a phone can open, wlan and eth first. */
    fun connection(context: Context): JSONObject {
        val port = Prefs.localPort(context)
        val addresses = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .sortedWith(LocalIpSortComparator())
                .flatMap { nic -> nic.inetAddresses.toList().filter(LocalIpIpv4Filter).map { it.hostAddress.orEmpty() } }
        }.getOrDefault(emptyList())
        return JSONObject().put("name", Prefs.deviceName(context)).put("port", port)
            .put("addresses", JSONArray(addresses))
            .put("urls", JSONArray(addresses.map { "http://$it:$port/#/admin" }))
    }
}

/** Tells Foreground which of our activities is in front. */
private object ForegroundTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) = Foreground.resumeOwn(activity)
    override fun onActivityPaused(activity: Activity) = Foreground.pauseOwn(activity)
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
