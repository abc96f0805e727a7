/*
 * Orders map entries by the first element of their IntArray value, largest first; an empty array
 * throws.
 */
package com.zalbetro.tv

import java.util.Comparator

class CoverageSortedByDescending : Comparator<Map.Entry<String, IntArray>> {
    override fun compare(
        o1: Map.Entry<String, IntArray>,
        o2: Map.Entry<String, IntArray>
    ): Int = compareValues(o2.value[0], o1.value[0])
}
