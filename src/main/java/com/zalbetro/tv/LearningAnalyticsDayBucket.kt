/*
 * Holds mutable per-day totals of answers, usage time and flashcards, tagged by date.
 */
package com.zalbetro.tv

class LearningAnalyticsDayBucket(
    val date: String,
    val label: String,
    val daysAgo: Int
) {
    var answered = 0
    var correct = 0
    var usedMs = 0L
    var flashcards = 0
}
