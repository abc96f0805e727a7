package com.zalbetro.tv

import android.content.Context
import org.json.JSONObject

/** 本机服务的接口表；鉴权由 LocalServer 按路径前缀先行处理。 */
object Routes {
    /** Runs a handler and answers its result as JSON, or its error message with 400. */
    private fun json(ctx: RouteContext, block: (JSONObject) -> Any) {
        try {
            val body = if (ctx.body.isBlank()) JSONObject() else JSONObject(ctx.body)
            LocalServer.reply(ctx, block(body))
        } catch (error: Exception) {
            LocalServer.reply(ctx, JSONObject().put("error", error.message ?: error.javaClass.simpleName), 400)
        }
    }

    fun register(router: Router, context: Context) {
        val engine = { DeviceRuntime.learning }
        router.get("/api/learning/status") { json(it) { engine().status() } }
        router.post("/api/learning/start") { json(it) { b -> engine().start(b.optString("mode", "quiz")) } }
        router.post("/api/learning/answer") { json(it) { b -> engine().answer(b.getString("round"), b) } }
        router.post("/api/learning/rate") { json(it) { b -> engine().rate(b.getString("round"), b.getString("rating")) } }
        router.get("/api/learning/feedback") { json(it) { JSONObject().put("items", engine().feedback()) } }
    }
}
