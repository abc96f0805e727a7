/*
 * Routes are kept in a list that grows only by add. Dispatch scans that list twice and calls the
 * chosen handler synchronously on the caller's thread, with the same RouteContext.
 */
package com.zalbetro.tv

/**
 * 路由表：先按方法和路径精确匹配，找不到再按注册顺序做前缀匹配。
 */
class Router {
    private class Route(
        val method: String,
        val path: String,
        val prefix: Boolean,
        val handler: (RouteContext) -> Unit,
    )

    /**
     * Order of registration decides between overlapping prefixes: the first match wins, so a
     * longer prefix must be registered before a shorter one that starts the same way.
     */
    private val routes = ArrayList<Route>()

    fun get(path: String, handler: (RouteContext) -> Unit) = add("GET", path, false, handler)
    fun post(path: String, handler: (RouteContext) -> Unit) = add("POST", path, false, handler)
    fun put(path: String, handler: (RouteContext) -> Unit) = add("PUT", path, false, handler)
    fun delete(path: String, handler: (RouteContext) -> Unit) = add("DELETE", path, false, handler)
    /** 动态路径，前缀匹配。 */
    fun prefixGet(path: String, handler: (RouteContext) -> Unit) = add("GET", path, true, handler)
    fun prefixPost(path: String, handler: (RouteContext) -> Unit) = add("POST", path, true, handler)
    fun prefixDelete(path: String, handler: (RouteContext) -> Unit) = add("DELETE", path, true, handler)

    private fun add(method: String, path: String, prefix: Boolean, handler: (RouteContext) -> Unit) {
        routes.add(Route(method, path, prefix, handler))
    }

    /** @return true 表示某条路由接管了请求，false 表示没有匹配的路由。 */
    fun dispatch(ctx: RouteContext): Boolean {
        // An exact route always beats a prefix route, whatever the order. For example, GET /api/x
        // goes to an exact "/api/x" route even if prefix "/api" was registered earlier.
        val exact = routes.firstOrNull { !it.prefix && it.method == ctx.method && it.path == ctx.path }
        if (exact != null) {
            exact.handler(ctx)
            return true
        }
        val byPrefix = routes.firstOrNull {
            // Plain string prefix test with a case-sensitive method match; for example, prefix
            // "/q/" matches "/q/12".
            it.prefix && it.method == ctx.method && ctx.path.startsWith(it.path)
        }
        if (byPrefix != null) {
            byPrefix.handler(ctx)
            return true
        }
        // Lets the caller send its own not-found response.
        return false
    }
}
