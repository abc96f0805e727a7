/*
 * Chains a tiebreak after a previous comparator: only when that returns 0, the subject with the
 * larger total comes first.
 */
package com.zalbetro.tv

import java.util.Comparator

class LearningAnalyticsThenByTotalDescending(private val previous: Comparator<LearningAnalyticsSubjectStat>) : Comparator<LearningAnalyticsSubjectStat> {
        override fun compare(a: LearningAnalyticsSubjectStat, b: LearningAnalyticsSubjectStat): Int = previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.total, a.total)
    }
