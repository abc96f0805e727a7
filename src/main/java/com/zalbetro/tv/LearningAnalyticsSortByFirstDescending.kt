/*
 * Orders pairs by their Long first value, largest first, ignoring the String; equal Longs tie.
 */
package com.zalbetro.tv

import java.util.Comparator

class LearningAnalyticsSortByFirstDescending :
    Comparator<Pair<Long, String>> {
    override fun compare(
        a: Pair<Long, String>,
        b: Pair<Long, String>
    ): Int = java.lang.Long.compare(b.first, a.first)
}
