package com.zalbetro.tv

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 本机 HTTP 服务：给 WebView 和局域网手机提供网页与接口。每个请求解析成 RouteContext 交给 Router；
 * 未知路径、未授权或权限不足由这里直接回答。
 */
class LocalServer(private val context: Context, private val port: Int) {
    private val pool = Executors.newFixedThreadPool(4)
    private var socket: ServerSocket? = null
    private val router = Router().also { Routes.register(it, context) }

    fun start() {
        try {
            val server = ServerSocket(port)
            socket = server
            Thread {
                while (!server.isClosed) {
                    val client = try { server.accept() } catch (_: Exception) { break }
                    pool.execute { client.use { serve(it) } }
                }
            }.apply { isDaemon = true; name = "LocalServer" }.start()
            Diag.info("Server", "listening on $port")
        } catch (error: Exception) {
            Diag.error("Server", "cannot listen on $port", error)
        }
    }

    fun stop() { runCatching { socket?.close() }; pool.shutdown() }

    private fun serve(client: Socket) {
        client.soTimeout = 15_000
        val input = BufferedInputStream(client.getInputStream())
        val out = client.getOutputStream()
        try {
            val requestLine = readLine(input) ?: return
            val parts = requestLine.split(" ")
            if (parts.size < 2) return respond(out, 400, "text/plain", "bad request".toByteArray())
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            if (length > MAX_BODY) return respond(out, 413, "text/plain", "too large".toByteArray())
            val body = ByteArray(length)
            var read = 0
            while (read < length) { val n = input.read(body, read, length - read); if (n < 0) break; read += n }
            val target = parts[1]
            val path = target.substringBefore('?')
            val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val bearer = headers["authorization"]?.removePrefix("Bearer ")?.trim()
            val token = bearer ?: headers["x-session"]
            val integration = if (bearer != null && bearer.startsWith("sotv_")) IntegrationAuth.verify(context, bearer) else null
            val ctx = RouteContext(
                method = parts[0].uppercase(), path = path, query = query, headers = headers,
                body = String(body, 0, read, Charsets.UTF_8), out = out,
                local = client.inetAddress.isLoopbackAddress,
                deviceAccess = headers["x-device-token"] == AdminAuth.deviceToken,
                parent = AdminAuth.valid(token), token = token, integration = integration,
            )
            val refused = refusal(ctx)
            when {
                refused != 0 -> reply(ctx, JSONObject().put("error", if (refused == 401) "unauthorized" else "forbidden"), refused)
                router.dispatch(ctx) -> Unit
                ctx.method == "GET" && path.startsWith(MediaStore.PREFIX) -> {
                    val media = MediaStore.readMedia(DeviceRuntime.store.mediaDir, path.removePrefix(MediaStore.PREFIX))
                    if (media == null) respond(out, 404, "text/plain", "not found".toByteArray()) else respond(out, 200, media.second, media.first)
                }
                ctx.method == "GET" && !path.startsWith("/api/") -> asset(out, path)
                else -> reply(ctx, JSONObject().put("error", "not found"), 404)
            }
        } catch (error: Exception) {
            Diag.warn("Server", "request failed: ${error.javaClass.simpleName} ${error.message}")
        }
    }

    /**
     * Learning routes take the device token or a parent session, admin routes a parent session,
     * integration routes a token with the scope (read for GET, control otherwise) and budget.
     */
    private fun refusal(ctx: RouteContext): Int = when {
        ctx.path.startsWith("/api/learning/") -> if (ctx.deviceAccess || ctx.parent) 0 else 401
        ctx.path.startsWith("/api/admin/") -> if (ctx.parent) 0 else 401
        ctx.path.startsWith("/api/integration/") -> {
            val scope = ctx.integration
            when {
                scope == null -> 401
                !IntegrationAuth.takeBudget() -> 429
                if (ctx.method == "GET") !scope.read else !scope.control -> 403
                else -> 0
            }
        }
        else -> 0
    }

    private fun asset(out: OutputStream, path: String) {
        val name = path.trimStart('/').ifEmpty { "index.html" }
        if (name.contains("..")) return respond(out, 404, "text/plain", "not found".toByteArray())
        val bytes = try { context.assets.open("web/$name").use { it.readBytes() } } catch (_: Exception) {
            return respond(out, 404, "text/plain", "not found".toByteArray())
        }
        val type = when (name.substringAfterLast('.')) {
            "html" -> "text/html; charset=utf-8"; "js" -> "application/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"; "png" -> "image/png"; else -> "application/octet-stream"
        }
        respond(out, 200, type, bytes)
    }

    private fun readLine(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buffer.size() == 0) null else buffer.toString("UTF-8")
            if (b == '\n'.code) return buffer.toString("UTF-8").trimEnd('\r')
            if (buffer.size() > 8192) return null
            buffer.write(b)
        }
    }

    companion object {
        private const val MAX_BODY = 12_000_000

        fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
            val head = "HTTP/1.1 $code ${if (code in 200..299) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
            out.write(head.toByteArray(Charsets.UTF_8)); out.write(body); out.flush()
        }

        /** The one response helper that route handlers write through. */
        fun reply(ctx: RouteContext, value: Any, code: Int = 200) =
            respond(ctx.out, code, "application/json; charset=utf-8", value.toString().toByteArray(Charsets.UTF_8))
    }
}
