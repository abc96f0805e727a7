/*
 * Drives the integration API through TestApp.call, which pairs a status code with a JSON body. The
 * first test logs in as parent and issues scoped tokens. It shows that a read token can read but
 * not control, and that issuing a new token makes the old one answer 401. It also shows that an
 * integration token is refused on an admin route, and that disabling integration or revoking shuts
 * the token out. The second test checks the per-minute request budget.
 */
package com.zalbetro.tv

import com.zalbetro.tv.TestApp.call
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntegrationTest {
    @Test
    fun issuedTokensReadAndControlWithinTheirScopeUntilRevoked() {
        TestApp.start()
        AdminAuth.setPassword(TestApp.app, "secret-1")
        // The login token goes into a Bearer header, and this map is reused for every admin call
        // below.
        val parent = mapOf("Authorization" to "Bearer " + call("POST", "/api/auth/login", JSONObject().put("password", "secret-1")).second.getString("token"))
        val reader = call("POST", "/api/admin/integration/issue", JSONObject().put("read", true).put("control", false), parent).second.getString("token")
        val asReader = mapOf("Authorization" to "Bearer $reader")
        assertEquals("timeup", call("GET", "/api/integration/status", null, asReader).second.getString("reason"))
        // Read scope alone gets 403 on a control route, unlike the 401 that an unknown token gets.
        assertEquals(403, call("POST", "/api/integration/unlock", JSONObject().put("minutes", 20), asReader).first)

        val controller = call("POST", "/api/admin/integration/issue", JSONObject().put("read", true).put("control", true), parent).second.getString("token")
        // Issuing the second token ends the first one, so the reader now gets 401.
        assertEquals(401, call("GET", "/api/integration/status", null, asReader).first)
        val asController = mapOf("Authorization" to "Bearer $controller")
        assertTrue(call("POST", "/api/integration/unlock", JSONObject().put("minutes", 20), asController).second.getBoolean("free"))
        assertEquals("locked", call("POST", "/api/integration/lock", JSONObject().put("minutes", 5), asController).second.getString("reason"))
        // Zero minutes is refused with 400, even with control scope.
        assertEquals(400, call("POST", "/api/integration/adjust", JSONObject().put("minutes", 0), asController).first)
        assertEquals(401, call("GET", "/api/admin/status", null, asController).first)

        call("POST", "/api/admin/integration", JSONObject().put("enabled", false), parent)
        // While integration is disabled, even a valid controller token gets 401.
        assertEquals(401, call("GET", "/api/integration/status", null, asController).first)
        call("POST", "/api/admin/integration", JSONObject().put("enabled", true), parent)
        // Revoke takes no body and ends the controller token, as the following 401 shows.
        call("POST", "/api/admin/integration/revoke", null, parent)
        assertEquals(401, call("GET", "/api/integration/status", null, asController).first)
    }

    @Test
    fun moreThanTheMinuteBudgetIsRefused() {
        TestApp.start()
        val token = IntegrationAuth.issue(TestApp.app, true, false)
        // Sends 245 requests back to back with one token; the last must be 429, and at most 240
        // may succeed.
        val codes = (1..245).map { call("GET", "/api/integration/status", null, mapOf("Authorization" to "Bearer $token")).first }
        assertEquals(429, codes.last())
        assertTrue(codes.count { it == 200 } <= 240)
    }
}
