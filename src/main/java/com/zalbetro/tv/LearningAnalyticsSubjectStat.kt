/*
 * Holds mutable per-subject counters; accuracy rounds correct over answered to a percent, so 1 of
 * 3 gives 33, and 0 when none were answered.
 */
package com.zalbetro.tv

import kotlin.math.roundToInt

class LearningAnalyticsSubjectStat(val subject: String) {
    var total = 0
    var answered = 0
    var correct = 0
    var wrong = 0
    var mastered = 0
    val accuracy: Int get() = if (answered > 0) (100f * correct / answered).roundToInt() else 0
}
