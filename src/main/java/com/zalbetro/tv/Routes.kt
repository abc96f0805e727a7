/*
 * Maps the local server's HTTP paths to handlers in the learning engine, the local store and the
 * settings objects, grouped by area and installed by register. Most handlers go through json,
 * which parses the body, runs the handler and replies with its result. Any exception there becomes
 * a 400 carrying the message. Handlers that change what the gate enforces call
 * GateService.refreshNow after the change, so the running service re-evaluates.
 */
package com.zalbetro.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 本机服务的接口表；鉴权由 LocalServer 按路径前缀先行处理。 */
object Routes {
    /** Runs a handler and answers its result as JSON, or its error message with 400. */
    private fun json(ctx: RouteContext, block: (JSONObject) -> Any) {
        try {
            // A blank body becomes an empty object. A malformed body throws inside the try, so it
            // also ends as a 400 and never reaches the handler.
            val body = if (ctx.body.isBlank()) JSONObject() else JSONObject(ctx.body)
            LocalServer.reply(ctx, block(body))
        } catch (error: Exception) {
            // An exception without a message reports its class name instead, so the error field is
            // always filled.
            LocalServer.reply(ctx, JSONObject().put("error", error.message ?: error.javaClass.simpleName), 400)
        }
    }

    /**
     * These are getters, so each request reads DeviceRuntime's store and engine at the moment it
     * runs.
     */
    private val store get() = DeviceRuntime.store
    private val engine get() = DeviceRuntime.learning

    fun register(router: Router, context: Context) {
        learning(router)
        auth(router, context)
        admin(router, context)
        bank(router)
        grading(router)
        services(router, context)
        integration(router, context)
    }

    private fun learning(router: Router) {
        router.get("/api/learning/status") { json(it) { engine.status() } }
        router.post("/api/learning/start") { json(it) { b -> engine.start(b.optString("mode", "quiz")) } }
        router.post("/api/learning/answer") { json(it) { b -> engine.answer(b.getString("round"), b) } }
        router.post("/api/learning/rate") { json(it) { b -> engine.rate(b.getString("round"), b.getString("rating")) } }
        router.get("/api/learning/feedback") { json(it) { JSONObject().put("items", engine.feedback()) } }
    }

    private fun auth(router: Router, context: Context) {
        // Login bypasses json because a wrong password must answer 401 rather than 400, and only
        // the token is sent back.
        router.post("/api/auth/login") { ctx ->
            try {
                val body = JSONObject(ctx.body.ifBlank { "{}" })
                val token = AdminAuth.login(context, body.optString("password"), body.optBoolean("remember"))
                if (token == null) LocalServer.reply(ctx, JSONObject().put("error", "密码错误，连续错误 5 次后需等待一分钟"), 401)
                else LocalServer.reply(ctx, JSONObject().put("token", token))
            } catch (error: Exception) {
                LocalServer.reply(ctx, JSONObject().put("error", error.message), 400)
            }
        }
        // Logout takes the caller's token from the route context, not the body, so the body is
        // ignored.
        router.post("/api/auth/logout") { json(it) { _ -> AdminAuth.forget(context, it.token); JSONObject().put("ok", true) } }
    }

    /**
     * These are the only theme values checkConfig accepts.
     */
    private val THEMES = listOf("system", "light", "dark")

    /** Checks the settings the app reads before they are stored. */
    private fun checkConfig(config: JSONObject) {
        // Each listed duration, if present, must be a whole number from 0 to 1440, the minutes in
        // a day. A non-numeric value reads as -1 and fails, so dailyMinutes "abc" is rejected
        // while 90 passes.
        for (key in listOf("dailyMinutes", "freeMinutes", "restWatchMinutes", "restMinutes", "bootFreeMinutes", "videoMinutes", "questionsPerRound", "minutesPerRound")) {
            if (config.has(key)) require(config.optLong(key, -1) in 0..1440) { "$key 需要为 0–1440 的整数" }
        }
        config.optJSONArray("bedtimes")?.let { windows ->
            for (i in 0 until windows.length()) {
                val window = windows.getJSONObject(i)
                // Each bedtime window needs a start and an end that TimePointsMath.minutes
                // accepts. An entry that is not an object makes getJSONObject throw, which also
                // ends as a 400.
                require(TimePointsMath.minutes(window.optString("start")) != null && TimePointsMath.minutes(window.optString("end")) != null) {
                    "就寝时间需要写成 HH:MM，例如 21:30"
                }
            }
        }
        // Unlike theme just below, the timezone is checked whether or not the key is present.
        require(config.optString("timezone") in DeviceClock.ZONES) { "不支持的时区" }
        require(!config.has("theme") || config.optString("theme") in THEMES) { "主题只能是 system、light 或 dark" }
    }

    /**
     * Reports each protection switch's current state. The GET answers with it, and so does the
     * POST after applying its changes.
     */
    private fun protection(context: Context) = JSONObject()
        .put("uninstallGuard", UninstallGuard.active(context)).put("launcherHidden", LauncherIcon.hidden(context))
        .put("settingsGrant", SystemSettingsGuard.active()).put("desktop", DesktopMode.state(context))

    private fun admin(router: Router, context: Context) {
        router.get("/api/admin/status") { json(it) {
            JSONObject().put("status", engine.status()).put("device", Prefs.deviceName(context)).put("clock", DeviceClock.describe(store))
                .put("version", Updater.currentVersion(context)).put("overlay", OverlayAccess.canDraw(context))
                .put("accessibility", WatchAccessibilityService.enabled(context)).put("usageAccess", Foreground.hasUsageAccess(context))
                .put("serviceRunning", GateService.running).put("uncleanRestarts", ProcessHealth.uncleanRestarts(context))
                .put("keepAlive", KeepAlive.report(context))
        } }
        router.get("/api/admin/config") { json(it) {
            JSONObject().put("config", store.config()).put("deviceName", Prefs.deviceName(context)).put("zones", JSONArray(DeviceClock.ZONES))
        } }
        // The stored config is replaced, not merged, so a client must send every setting it wants
        // to keep. It is validated first, so a rejected value leaves the stored config untouched.
        router.post("/api/admin/config") { json(it) { b ->
            val config = b.getJSONObject("config")
            checkConfig(config)
            store.set("config", config.toString())
            // A blank or missing name keeps the current one, and a longer name is cut to 40
            // characters.
            b.optString("deviceName").trim().takeIf(String::isNotEmpty)?.let { name -> Prefs.setDeviceName(context, name.take(40)) }
            GateService.refreshNow()
            JSONObject().put("config", store.config()).put("deviceName", Prefs.deviceName(context))
        } }
        // Any action string is passed to engine.remote, with 30 minutes by default and "admin" as
        // the source. The engine decides what the action means.
        router.post("/api/admin/remote") { json(it) { b -> engine.remote(b.getString("action"), b.optInt("minutes", 30), "admin").also { GateService.refreshNow() } } }
        // Adjust needs an explicit minutes value: getInt throws when it is missing, giving a 400.
        router.post("/api/admin/adjust") { json(it) { b -> engine.remote("adjust", b.getInt("minutes"), "admin").also { GateService.refreshNow() } } }
        router.get("/api/admin/protection") { json(it) { protection(context) } }
        router.post("/api/admin/protection") { json(it) { b ->
            if (b.has("uninstallGuard")) UninstallGuard.setEnabled(context, b.getBoolean("uninstallGuard"))
            if (b.has("launcherHidden")) LauncherIcon.setHidden(context, b.getBoolean("launcherHidden"))
            if (b.has("settingsGrant")) if (b.getBoolean("settingsGrant")) SystemSettingsGuard.grant() else SystemSettingsGuard.revoke()
            if (b.has("desktop")) DesktopMode.setEnabled(context, b.getBoolean("desktop"))
            protection(context)
        } }
    }

    /**
     * Accepts either a bare array or an object holding an items array. Anything else throws, and
     * the route answers 400.
     */
    private fun imported(items: Any?): JSONObject {
        val list = items as? JSONArray ?: (items as? JSONObject)?.optJSONArray("items") ?: throw IllegalArgumentException("题库 JSON 需要是题目数组")
        // The long keys that SeedAssets also reads stand for the short ones.
        for (i in 0 until list.length()) list.optJSONObject(i)?.let { item ->
            mapOf("stem" to "q", "options" to "a", "answerIndex" to "k", "grade" to "level").forEach { (long, short) ->
                if (!item.has(short) && item.has(long)) item.put(short, item.get(long))
            }
        }
        // pruneMedia runs after every change to the question set, here and after a delete. The
        // reply gives both the number imported and the new total.
        val count = store.importQuestions(list)
        store.pruneMedia()
        return JSONObject().put("imported", count).put("count", store.countQuestions())
    }

    private fun bank(router: Router) {
        router.get("/api/admin/questions") { json(it) { JSONObject().put("items", JSONArray(store.questions())) } }
        router.post("/api/admin/questions/import") { json(it) { b -> imported(b.opt("items")) } }
        router.prefixDelete("/api/admin/questions/") { json(it) { _ ->
            val id = java.net.URLDecoder.decode(it.path.removePrefix("/api/admin/questions/"), "UTF-8")
            val deleted = store.deleteQuestion(id)
            store.pruneMedia()
            JSONObject().put("deleted", deleted).put("count", store.countQuestions())
        } }
        router.get("/api/admin/market/sources") { json(it) { JSONObject().put("sources", BankMarket.settings(store)) } }
        router.post("/api/admin/market/sources") { json(it) { b -> BankMarket.addSource(store, b.optString("name"), b.getString("url")) } }
        router.post("/api/admin/market/sources/remove") { json(it) { b -> BankMarket.removeSource(store, b.getString("url")) } }
        router.get("/api/admin/market") { json(it) { BankMarket.market(store) } }
        // The bank returned by BankMarket.json for the given url goes through the same key
        // mapping, import and pruning as an uploaded one.
        router.post("/api/admin/market/import") { json(it) { b -> imported(BankMarket.json(b.getString("url"))) } }
        router.get("/api/admin/report") { json(it) { LearningAnalytics.report(store) } }
    }

    private fun grading(router: Router) {
        router.get("/api/admin/reviews") { json(it) { JSONObject().put("items", JSONArray(store.reviews("pending"))) } }
        router.post("/api/admin/reviews/grade") { json(it) { b ->
            val score = b.getDouble("score")
            require(score in 0.0..100.0) { "分数需要为 0–100" }
            engine.grade(b.getString("id"), score, b.optString("feedback"), "parent").also { GateService.refreshNow() }
        } }
        router.get("/api/admin/grading") { json(it) { JSONObject().put("settings", GradingService.settings(store)).put("providers", GradingService.providers()) } }
        router.post("/api/admin/grading") { json(it) { b -> GradingService.save(store, b) } }
        router.post("/api/admin/grading/test") { json(it) { b -> GradingService.test(store, b) } }
        router.post("/api/admin/grading/models") { json(it) { b -> GradingService.models(store, b) } }
        router.post("/api/admin/questions/generate") { json(it) { b -> GradingService.generateQuestions(store, b) } }
    }

    private fun crash(context: Context) = JSONObject().put("endpoint", Prefs.crashEndpointStored(context))
        .put("token", Prefs.crashTokenStored(context)).put("consent", Prefs.crashUploadConsent(context)).put("bugly", Prefs.buglyConsent(context))

    private fun services(router: Router, context: Context) {
        router.get("/api/admin/speech") { json(it) { JSONObject().put("settings", SpeechReader.settings(store)).put("status", SpeechReader.status()) } }
        router.post("/api/admin/speech") { json(it) { b -> JSONObject().put("settings", SpeechReader.save(store, b)).put("status", SpeechReader.status()) } }
        router.post("/api/admin/speech/probe") { json(it) { b ->
            JSONObject().put("probe", TtsProbe.probe(context, b.optString("language", "zh-CN"))).put("engines", TtsProbe.installedEngines(context))
        } }
        router.post("/api/admin/speech/install-voice") { json(it) { JSONObject().put("ok", TtsProbe.openInstallVoiceData(context)) } }
        router.get("/api/admin/update") { json(it) { Updater.status(context) } }
        router.post("/api/admin/update") { json(it) { b -> Updater.saveSettings(context, b) } }
        router.post("/api/admin/update/check") { json(it) { Updater.startCheck(context); Updater.status(context) } }
        router.get("/api/admin/crash") { json(it) { crash(context) } }
        router.post("/api/admin/crash") { json(it) { b ->
            if (b.has("endpoint")) Prefs.setCrashEndpoint(context, b.getString("endpoint").trim())
            if (b.has("token")) Prefs.setCrashToken(context, b.getString("token").trim())
            if (b.has("consent")) { Prefs.setCrashUploadConsent(context, b.getBoolean("consent")); Prefs.setCrashUploadConsentAsked(context, true) }
            if (b.has("bugly")) { if (b.getBoolean("bugly")) BuglyInit.initWithConsent(context) else BuglyInit.revoke(context); Prefs.setBuglyConsentAsked(context, true) }
            crash(context)
        } }
        router.get("/api/admin/holidays") { json(it) { HolidayService.info(context) } }
        // The year is required; without it getInt throws and the route answers 400.
        router.post("/api/admin/holidays/fetch") { json(it) { b -> HolidayService.fetch(context, b.getInt("year")).also { GateService.refreshNow() } } }
    }

    private fun integration(router: Router, context: Context) {
        router.get("/api/admin/integration") { json(it) { IntegrationAuth.state(context) } }
        router.post("/api/admin/integration") { json(it) { b ->
            IntegrationAuth.update(context, b.opt("enabled") as? Boolean, b.opt("read") as? Boolean, b.opt("control") as? Boolean)
            IntegrationAuth.state(context)
        } }
        router.post("/api/admin/integration/issue") { json(it) { b ->
            JSONObject().put("token", IntegrationAuth.issue(context, b.optBoolean("read", true), b.optBoolean("control"))).put("state", IntegrationAuth.state(context))
        } }
        router.post("/api/admin/integration/revoke") { json(it) { IntegrationAuth.revoke(context); IntegrationAuth.state(context) } }
        router.get("/api/integration/status") { json(it) { engine.status() } }
        // Integration clients get only unlock, lock and adjust. Each goes through engine.remote
        // with "integration" as the source and 30 minutes by default.
        for (action in listOf("unlock", "lock", "adjust")) {
            router.post("/api/integration/$action") { json(it) { b -> engine.remote(action, b.optInt("minutes", 30), "integration").also { GateService.refreshNow() } } }
        }
    }
}
