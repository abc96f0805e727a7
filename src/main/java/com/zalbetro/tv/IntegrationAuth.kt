/*
 * Keeps integration access settings in the "integration" preferences. issue stores a hex SHA-256
 * hash, a short hint and the creation time for a fresh random token, and returns the token itself
 * only once. verify hashes a presented token, compares it with the stored hash and returns the
 * read and control scope. revoke removes the hash and disables access, while update changes the
 * flags without touching the token. The methods that change or check state synchronize on the
 * object, and takeBudget applies a separate per-process rate limit.
 */
package com.zalbetro.tv

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 本机集成通道的令牌与权限。
 *
 * 本机只保存令牌的 SHA-256 哈希；关闭开关会让既有令牌立即失效。
 * 控制权默认关闭，读取权默认开启。
 */
object IntegrationAuth {
    private const val PREFIX = "sotv_"
    private val random = SecureRandom()

    private fun prefs(context: Context) =
        context.getSharedPreferences("integration", Context.MODE_PRIVATE)

    private fun digest(value: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))

    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    fun state(context: Context): JSONObject {
        val p = prefs(context)
        return JSONObject()
            .put("enabled", p.getBoolean("enabled", false))
            .put("read", p.getBoolean("read", true))
            .put("control", p.getBoolean("control", false))
            .put("hasToken", p.contains("hash"))
            .put("hint", p.getString("hint", ""))
            .put("createdAt", p.getLong("created_at", 0L))
    }

    @Synchronized
    fun update(context: Context, enabled: Boolean?, read: Boolean?, control: Boolean?) {
        val editor = prefs(context).edit()
        enabled?.let { editor.putBoolean("enabled", it) }
        read?.let { editor.putBoolean("read", it) }
        control?.let { editor.putBoolean("control", it) }
        editor.commit()
    }

    /** 签发新令牌；每次都是新值，旧值随之作废。 */
    @Synchronized
    fun issue(context: Context, read: Boolean, control: Boolean): String {
        // 32 random bytes give 64 hex characters, so a token is 69 characters long with its
        // prefix, which fits verify's 16..128 bound.
        val raw = ByteArray(32).also(random::nextBytes)
        val token = PREFIX + hex(raw)
        // The hint keeps the 5-character prefix plus the first 6 hex characters.
        prefs(context).edit()
            .putBoolean("enabled", true)
            .putBoolean("read", read)
            .putBoolean("control", control)
            .putString("hash", hex(digest(token)))
            .putString("hint", token.take(11) + "…")
            .putLong("created_at", System.currentTimeMillis())
            .commit()
        return token
    }

    @Synchronized
    fun revoke(context: Context) {
        prefs(context).edit()
            .remove("hash")
            .remove("hint")
            .remove("created_at")
            .putBoolean("enabled", false)
            .commit()
    }

    data class Scope(val read: Boolean, val control: Boolean)

    @Synchronized
    fun verify(context: Context, token: String?): Scope? {
        /**
         * Cheap format checks reject a token before any hashing.
         */
        if (token == null || token.length !in 16..128 || !token.startsWith(PREFIX)) return null
        val p = prefs(context)
        if (!p.getBoolean("enabled", false)) return null
        val expected = p.getString("hash", "") ?: return null
        /**
         * A missing hash reads as empty and fails this length check.
         */
        if (expected.length != 64) return null
        val actual = hex(digest(token))
        /**
         * MessageDigest.isEqual compares the two values in time that does not depend on where they
         * first differ.
         */
        if (!MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), actual.toByteArray(Charsets.UTF_8))) {
            return null
        }
        return Scope(p.getBoolean("read", true), p.getBoolean("control", false))
    }

    /** 固定窗口限流：每分钟最多 PER_MINUTE 次。 */
    private const val PER_MINUTE = 240
    /**
     * Fixed window held only in memory. The first call more than 60 seconds after windowStart
     * opens a new window, and within one window the 241st call and every later one return false.
     */
    private var windowStart = 0L
    private var windowCount = 0

    @Synchronized
    fun takeBudget(): Boolean {
        val now = System.currentTimeMillis()
        if (now - windowStart > 60_000) {
            windowStart = now
            windowCount = 0
        }
        windowCount += 1
        return windowCount <= PER_MINUTE
    }
}
