/*
 * Orders bank stats by total count, largest first; banks with equal totals compare as equal.
 */
package com.zalbetro.tv

import java.util.Comparator

class LearningAnalyticsSortedByTotalDescending : Comparator<LearningAnalyticsBankStat> {
    override fun compare(left: LearningAnalyticsBankStat, right: LearningAnalyticsBankStat) =
        compareValues(right.total, left.total)
}
