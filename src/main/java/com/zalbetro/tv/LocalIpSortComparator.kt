/*
 * Sorts interfaces named with wlan or eth ahead of all others.
 */
package com.zalbetro.tv

import java.net.NetworkInterface
import kotlin.comparisons.compareValues

/** wlan / eth 开头的网卡排在前面。 */
class LocalIpSortComparator : Comparator<NetworkInterface> {
    override fun compare(first: NetworkInterface, second: NetworkInterface): Int {
        val firstScore = !first.name.startsWith("wlan") && !first.name.startsWith("eth")
        val secondScore = !second.name.startsWith("wlan") && !second.name.startsWith("eth")
        // Booleans order false before true, so false, meaning a wlan or eth prefix, sorts first.
        return compareValues(firstScore, secondScore)
    }
}
