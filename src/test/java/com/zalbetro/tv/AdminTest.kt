/*
 * Drives the parent's admin HTTP API against the app that TestApp starts. Each test first calls
 * login(), which sets the password and returns an Authorization header for later calls. Each call
 * returns a pair: first is the HTTP status and second is the JSON body. The first test covers
 * config checks and their effect on the learning engine, time adjustments, remote lock and unlock,
 * and logout. The second test covers the protection toggles.
 */
package com.zalbetro.tv

import com.zalbetro.tv.TestApp.call
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Starts the app and sets the password, then logs in. The password must be set before either
     * login call. A wrong password must get 401 before the real login is tried.
     */
    private fun login(): Map<String, String> {
        TestApp.start()
        AdminAuth.setPassword(TestApp.app, "secret-1")
        assertEquals(401, call("POST", "/api/auth/login", JSONObject().put("password", "nope-nope")).first)
        // remember=true is what later leaves a non-trivial "remembered" value in the parent_access
        // preferences.
        val token = call("POST", "/api/auth/login", JSONObject().put("password", "secret-1").put("remember", true)).second.getString("token")
        return mapOf("Authorization" to "Bearer $token")
    }

    @Test
    fun parentLogsInChangesSettingsTheEngineFollowsAndControlsTime() {
        val parent = login()
        // Admin routes need the parent's bearer token: no header is refused, and so is the
        // device's own header.
        assertEquals(401, call("GET", "/api/admin/status").first)
        assertEquals(401, call("GET", "/api/admin/status", null, TestApp.device).first)
        assertEquals(0, call("GET", "/api/admin/status", null, parent).second.getInt("uncleanRestarts"))

        // Only the bedtime start differs from the valid form: "7:30" against the two-digit
        // "08:00". The route rejects the whole config with 400.
        val bad = call("POST", "/api/admin/config", JSONObject().put("config", JSONObject().put("bedtimes", JSONArray().put(JSONObject().put("start", "7:30").put("end", "08:00")))), parent)
        assertEquals(400, bad.first)
        assertEquals(400, call("POST", "/api/admin/config", JSONObject().put("config", JSONObject().put("timezone", "Mars/Base")), parent).first)
        // deviceName sits beside config, not inside it. dailyMinutes 60 reaches the engine as 60 ×
        // 60 000 = 3 600 000 ms.
        val saved = call("POST", "/api/admin/config", JSONObject().put("config", JSONObject().put("dailyMinutes", 60).put("theme", "dark")).put("deviceName", "书房"), parent)
        assertEquals(200, saved.first)
        assertEquals(3_600_000L, DeviceRuntime.learning.status().getLong("limitMs"))
        assertEquals("书房", Prefs.deviceName(TestApp.app))
        assertTrue(TvUi.dark(TestApp.app))

        // 500 is outside the ±480 range, so an error comes back. A valid 20 is credited as 20 × 60
        // 000 = 1 200 000 ms.
        val adjust = call("POST", "/api/admin/adjust", JSONObject().put("minutes", 500), parent)
        assertEquals("调整时长需要为 -480 到 480 分钟，且不能为 0", adjust.second.getString("error"))
        assertEquals(20 * 60_000L, call("POST", "/api/admin/adjust", JSONObject().put("minutes", 20), parent).second.getLong("creditMs"))
        assertEquals("locked", call("POST", "/api/admin/remote", JSONObject().put("action", "lock").put("minutes", 10), parent).second.getString("reason"))
        assertTrue(call("POST", "/api/admin/remote", JSONObject().put("action", "unlock").put("minutes", 10), parent).second.getBoolean("free"))

        assertTrue(TestApp.app.getSharedPreferences("parent_access", 0).getString("remembered", "")!!.length > 2)
        // After logout the same header is refused, so the token no longer works, even though it
        // was remembered.
        assertEquals(200, call("POST", "/api/auth/logout", null, parent).first)
        assertEquals(401, call("GET", "/api/admin/config", null, parent).first)
    }

    @Test
    fun deviceProtectionTogglesAsTheRoutesCallThem() {
        val parent = login()
        // uninstallGuard needs device-admin rights, which were never granted here, so the route
        // answers with an error instead of a flag.
        val guard = call("POST", "/api/admin/protection", JSONObject().put("uninstallGuard", true), parent)
        assertEquals("请在被控设备上授权设备管理员", guard.second.getString("error"))
        val hidden = call("POST", "/api/admin/protection", JSONObject().put("launcherHidden", true), parent).second
        assertTrue(hidden.getBoolean("launcherHidden"))
        assertTrue(LauncherIcon.hidden(TestApp.app))
        // settingsGrant is echoed in the reply and switches SystemSettingsGuard on. Setting it to
        // false switches it back off.
        assertTrue(call("POST", "/api/admin/protection", JSONObject().put("settingsGrant", true), parent).second.getBoolean("settingsGrant"))
        assertTrue(SystemSettingsGuard.active())
        assertFalse(call("POST", "/api/admin/protection", JSONObject().put("settingsGrant", false), parent).second.getBoolean("settingsGrant"))
        assertEquals("这个安装包不带电视桌面", call("POST", "/api/admin/protection", JSONObject().put("desktop", true), parent).second.getString("error"))
    }
}
