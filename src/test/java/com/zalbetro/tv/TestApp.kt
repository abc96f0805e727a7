package com.zalbetro.tv

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Starts the app's runtime with its local server on a free port, as ParentActivity or MainActivity would. */
object TestApp {
    val app get() = RuntimeEnvironment.getApplication()
    var port = 0

    fun start(config: JSONObject? = null) {
        // Static state from an earlier test's activity would read as "our app is in front", and a
        // system page it opened would excuse the app in front from the gate.
        Foreground.resumedActivity()?.let(Foreground::pauseOwn)
        Foreground.clearExternal()
        GateService.openingSystemPage(false)
        port = ServerSocket(0).use { it.localPort }
        Prefs.setLocalPort(app, port)
        DeviceRuntime.ensure(app)
        config?.let { DeviceRuntime.store.set("config", it.toString()) }
    }

    /** Replaces the bank with the given questions. */
    fun bank(vararg questions: JSONObject) {
        DeviceRuntime.store.questions().forEach { DeviceRuntime.store.deleteQuestion(it.getString("id")) }
        DeviceRuntime.store.importQuestions(JSONArray(questions.toList()))
    }

    /** A bedtime window from an hour ago to an hour ahead. */
    fun bedtimeAroundNow(): JSONArray {
        val now = DeviceClock.calendar(DeviceRuntime.store)
        val minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
        return JSONArray().put(JSONObject().put("start", TimePointsMath.label((minute + 1380) % 1440)).put("end", TimePointsMath.label((minute + 60) % 1440)))
    }

    fun choice(id: String, k: Int = 1) = JSONObject().put("id", id).put("subject", "数学").put("q", "题 $id")
        .put("a", JSONArray(listOf("甲", "乙", "丙"))).put("k", k)

    /** The shown index of the right option of a round's question, whose options were shuffled. */
    fun rightChoice(question: JSONObject): Int {
        val stored = DeviceRuntime.store.question(question.getString("id"))!!
        val right = stored.getJSONArray("a").getString(stored.getInt("k"))
        return (0 until question.getJSONArray("a").length()).first { question.getJSONArray("a").getString(it) == right }
    }

    fun call(method: String, path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        val code = connection.responseCode
        val text = (if (code < 400) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
        return code to JSONObject(text)
    }

    val device get() = mapOf("X-Device-Token" to AdminAuth.deviceToken)
}
