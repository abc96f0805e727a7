/*
 * Orders subject stats by wrong-answer count, highest first, by swapping the arguments to
 * compareValues; equal counts tie.
 */
package com.zalbetro.tv

import java.util.Comparator

class LearningAnalyticsCompareByWrongDescending : Comparator<LearningAnalyticsSubjectStat> {
    override fun compare(
        left: LearningAnalyticsSubjectStat,
        right: LearningAnalyticsSubjectStat
    ): Int = compareValues(right.wrong, left.wrong)
}
