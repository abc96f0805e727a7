/*
 * Carries one parsed request, its output stream and its caller's access flags to a Router handler.
 */
package com.zalbetro.tv

import java.io.OutputStream

class RouteContext(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
    val out: OutputStream,
    val local: Boolean,
    val deviceAccess: Boolean,
    val parent: Boolean,
    val token: String?,
    val integration: IntegrationAuth.Scope?,
)
