/*
 * Adds an accuracy tiebreak after a previous comparator, lowest accuracy first; subjects with
 * nothing answered count as 101, so they sort after every answered one, including those at 100.
 */
package com.zalbetro.tv

import java.util.Comparator

class LearningAnalyticsThenByAccuracy(
    private val previous: Comparator<LearningAnalyticsSubjectStat>
) : Comparator<LearningAnalyticsSubjectStat> {
    override fun compare(a: LearningAnalyticsSubjectStat, b: LearningAnalyticsSubjectStat): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(if (a.answered > 0) a.accuracy else 101, if (b.answered > 0) b.accuracy else 101)
}
