/*
 * Orders pairs by their second, string component.
 */
package com.zalbetro.tv

import kotlin.comparisons.compareValues

class RouteNameComparator : Comparator<Pair<*, String>> {
    override fun compare(left: Pair<*, String>, right: Pair<*, String>): Int =
        compareValues(left.second, right.second)
}
