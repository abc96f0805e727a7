/*
 * Predicate that accepts only IPv4 addresses, rejecting everything else, including null.
 */
package com.zalbetro.tv

import java.net.Inet4Address

object LocalIpIpv4Filter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is Inet4Address
    }
}
