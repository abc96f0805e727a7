package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

// Parent-access credential: admin password, stored on the box as a salted
// PBKDF2 hash and verified on device (no plaintext is kept).
object AdminAuth {

    private const val SESSION_TTL_MS = 12L * 60 * 60 * 1000 // 12h
    // "记住此设备": tokens survive process restarts in SharedPreferences (in-memory
    // sessions die with the process). 30 days.
    private const val REMEMBER_MS = 30L * 24 * 60 * 60 * 1000
    private const val MAX_ENTRIES = 8
    private const val MAX_LOCKOUT_MS = 5L * 60 * 1000

    private val random = SecureRandom()
    // token -> monotonic expiry.
    private val sessions = mutableMapOf<String, Long>()

    // Brute-force governor. Backoff is event-based (persisted failure count),
    // so it survives app kill/restart. The lockout clock uses a monotonic
    // timeline derived from SystemClock.elapsedRealtime(), immune to
    // wall-clock rollback.
    private val jvmStartNano = System.nanoTime()
    @Volatile
    private var blockedUntil: Long = 0
    @Volatile
    private var lastVerifiedAtMono: Long = 0

    internal fun monotonicMs(): Long {
        // runCatching covers hosts where SystemClock cannot be called.
        val mono = runCatching { SystemClock.elapsedRealtime() }.getOrDefault(0L)
        // 0 = clock unavailable (tests/host): fall back to a JVM-monotonic
        // stand-in offset by one second.
        if (mono <= 0) return 1_000L + (System.nanoTime() - jvmStartNano) / 1_000_000L
        return mono
    }
    // pure: failure count at the cooldown marks (5/10/15...) adds 60/120/300s
    // (capped). Below 5 there is no lockout — a mistype must not lock the parent out.
    internal fun lockoutDurationMs(cumulativeFailures: Int): Long = when {
        // Worked numbers: 5 failures give 60s, 10 give 120s, 15 and 20 give 300s, and 6 to 9 give
        // 0. The counter keeps climbing until a correct password or a new one resets it.
        cumulativeFailures < 5 || cumulativeFailures % 5 != 0 -> 0L
        cumulativeFailures == 5 -> 60_000L
        cumulativeFailures == 10 -> 120_000L
        else -> MAX_LOCKOUT_MS
    }
    // Random token generated once per process.
    val deviceToken = randomToken()

    private fun randomToken(): String =
        ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("parent_access", 0)

    fun configured(context: Context): Boolean = prefs(context).contains("hash")

    // PBKDF2-HMAC-SHA1, 60000 iterations, 256-bit key.
    private fun hash(value: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(value.toCharArray(), salt, 60000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
    }

    // Setting a password revokes existing sessions, in memory and remembered,
    // and resets the failure counter and any active lockout.
    @Synchronized
    fun setPassword(context: Context, value: String) {
        require(value.length in 6..64) { "管理密码需要 6–64 位" }
        val salt = ByteArray(16).also(random::nextBytes)
        prefs(context).edit()
            .putString("salt", MediaStore.encodeBase64(salt))
            .putString("hash", MediaStore.encodeBase64(hash(value, salt)))
            .remove("failures").remove("blocked_until").remove("remembered")
            .commit()
        // Cleared in memory too, since the stored lockout keys were just removed.
        blockedUntil = 0
        sessions.clear()
    }

    // Lockout is honoured both from memory and from the stored floor (when it
    // lies within MAX_LOCKOUT_MS ahead). Blocked or invalid input returns
    // false without touching the password hash.
    @Synchronized
    fun verify(context: Context, value: String): Boolean {
        val p = prefs(context)
        val mono = monotonicMs()
        val storedFloor = p.getLong("blocked_until", 0L)
        // A stored floor counts only when it lies 1..MAX_LOCKOUT_MS ahead of now. A value of 0 or
        // one already passed gives nothing. One further ahead, as can happen once elapsedRealtime
        // restarts from zero after a reboot, is ignored so it cannot lock the parent out for an
        // unbounded time.
        val storedFloorActive = storedFloor - mono in 1L..MAX_LOCKOUT_MS

        if (!configured(context)) return false
        if (value.length !in 6..64) return false
        // A blocked attempt returns before the hash check and does not raise the failure count, so
        // guesses made during a lockout never extend it.
        if (mono < blockedUntil || storedFloorActive) return false

        val saltB64 = p.getString("salt", "")
        val saltBytes = MediaStore.decodeBase64(saltB64.orEmpty())
        val hashB64 = p.getString("hash", "")
        // MessageDigest.isEqual compares the full arrays instead of stopping at the first
        // differing byte.
        val matches = MessageDigest.isEqual(MediaStore.decodeBase64(hashB64.orEmpty()), hash(value, saltBytes))
        if (matches) {
            blockedUntil = 0
            // Reset counter + floor so the next verify starts from a clean slate.
            p.edit().remove("failures").remove("blocked_until").commit()
        } else {
            val failures = p.getInt("failures", 0) + 1
            val duration = lockoutDurationMs(failures)
            // With no lockout the floor is 0, which also clears any earlier stored floor.
            val floor = if (duration > 0) mono + duration else 0L
            if (floor > 0) blockedUntil = floor
            p.edit().putInt("failures", failures).putLong("blocked_until", floor).commit()
        }
        return matches
    }

    @Synchronized
    fun issueSession(remember: Boolean = false, context: Context? = null): String {
        val now = monotonicMs()
        // Expired in-memory sessions are pruned on each issue, which bounds the map.
        sessions.entries.removeAll { it.value <= now }
        val token = randomToken()
        sessions[token] = now + SESSION_TTL_MS
        if (remember) {
            // If no context can be found, remember is skipped and the token lives only in memory.
            val ctx = context ?: try { DeviceRuntime.appContext } catch (_: Throwable) { null }
            if (ctx != null) {
                // Persist a long-lived (remembered) token keyed by its SHA-256
                // digest — the raw token can never be recovered from SharedPreferences.
                val remembered = remembered(ctx)
                // Remembered expiry uses wall-clock time, because monotonic time restarts on
                // reboot and these entries must outlive it.
                remembered.put(digest(token), System.currentTimeMillis() + REMEMBER_MS)
                // Cap total remembered tokens so the prefs entry doesn't grow
                // unboundedly; evict the oldest by expiry first.
                val keys = remembered.keys().asSequence().toList().sortedBy { remembered.optLong(it) }
                // Example: with 10 entries, the 2 with the earliest expiry are removed, leaving
                // MAX_ENTRIES.
                keys.take((keys.size - MAX_ENTRIES).coerceAtLeast(0)).forEach { remembered.remove(it) }
                prefs(ctx).edit().putString("remembered", remembered.toString()).commit()
            }
        }
        return token
    }

    // One-shot login: the token arrives only after the password is proven,
    // through the same verify() with its lockout and failure counter.
    @Synchronized
    fun login(context: Context, value: String, remember: Boolean = false): String? =
        if (verify(context, value)) issueSession(remember, context) else null

    // SHA-256 hex digest of a raw token — the on-disk identifier for a
    // remembered session.
    private fun digest(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // Decode the persisted remembered-sessions map, with lazy expiry: any token
    // past its expiry is dropped on read. Each entry carries its own expiry timestamp.
    private fun remembered(context: Context): JSONObject {
        val obj = try {
            JSONObject(prefs(context).getString("remembered", "{}") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        val now = System.currentTimeMillis()
        // Keys are copied to a list before removal. optLong gives 0 for a non-numeric value, so
        // such entries are dropped too.
        obj.keys().asSequence().toList().forEach { if (obj.optLong(it) < now) obj.remove(it) }
        return obj
    }

    fun forget(context: Context, token: String?) {
        if (token == null) return
        synchronized(this) {
            sessions.remove(token)
            val remembered = remembered(context)
            // Prefs are rewritten only when a remembered entry was actually removed.
            if (remembered.remove(digest(token)) != null) {
                prefs(context).edit().putString("remembered", remembered.toString()).commit()
            }
        }
    }

    // Grace window: a verification within the last 120s counts as recent.
    // Held in memory only, so it ends with the process.
    fun markVerified() { lastVerifiedAtMono = monotonicMs() }
    fun recentlyVerified(): Boolean =
        lastVerifiedAtMono > 0 && (monotonicMs() - lastVerifiedAtMono) < 120_000

    @Synchronized
    fun valid(token: String?): Boolean {
        if (token == null || token.length != 64) return false
        val expiry = sessions[token] ?: 0L
        if (expiry > monotonicMs()) return true
        // In-memory miss (sessions are cleared on process death) — fall back to
        // the persisted remembered set.
        return try {
            // Remembered entries are matched by digest. Expired ones were already pruned by
            // remembered().
            remembered(DeviceRuntime.appContext).has(digest(token))
        } catch (_: Throwable) {
            false
        }
    }
}
