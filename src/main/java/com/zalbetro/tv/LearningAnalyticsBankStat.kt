/*
 * Holds mutable per-bank counters; accuracy is correct over answered as a rounded percent, or 0 if
 * none were answered.
 */
package com.zalbetro.tv

import kotlin.math.roundToInt

class LearningAnalyticsBankStat(val bank: String) {
    var total = 0
    var covered = 0
    var answered = 0
    var correct = 0
    var wrong = 0
    val accuracy: Int get() = if (answered > 0) (100f * correct / answered).roundToInt() else 0
}
