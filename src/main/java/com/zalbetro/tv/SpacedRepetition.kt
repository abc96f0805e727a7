/*
 * Computes the next review schedule for one card from its current state and a 0–5 answer quality.
 * A State is passed in and a Step is returned, with nothing stored. previewLabels runs next for
 * qualities 3, 4 and 5 to show the interval each button would give.
 */
package com.zalbetro.tv

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.round

object SpacedRepetition {
    data class State(
        val repetitions: Int = 0,
        val intervalDays: Long = 0,
        val ease: Double = 2.5,
    )

    data class Step(
        val repetitions: Int,
        val intervalDays: Long,
        val ease: Double,
        val dueAt: Long,
    )

    /**
     * Quality is clamped to 0–5. Below 3 the card resets and is due in 10 minutes; otherwise the
     * interval follows the repetition count and is then adjusted by quality.
     */
    fun next(current: State, quality: Int, nowMs: Long): Step {
        val q = quality.coerceIn(0, 5)
        val dueAt: Long
        val interval: Long
        val repetitions: Int
        if (q < 3) {
            repetitions = 0
            interval = 0
            dueAt = nowMs + 10 * 60_000L
        } else {
            repetitions = current.repetitions + 1
            interval = when (repetitions) {
                1 -> 1L
                2 -> 6L
                else -> round(current.intervalDays * current.ease).toLong().coerceIn(1, 36_500)
            }
            // Quality 3 grows the interval only by 1.2× (6 → 7 days). Quality 5 gives 4 days on
            // the first success, and after that at least one day more than the plain interval (6 ×
            // 2.5 × 1.3 = 19.5, rounded half-even to 20).
            val adjustedInterval = when (q) {
                3 -> {
                    if (current.repetitions == 0) 1L
                    else max(1L, round(current.intervalDays * 1.2).toLong()).coerceIn(1, 36_500)
                }
                5 -> {
                    when (repetitions) {
                        1 -> 4L
                        2 -> {
                            max(7L, round(current.intervalDays.coerceAtLeast(1) * current.ease * 1.3).toLong())
                                .coerceIn(1, 36_500)
                        }
                        else -> {
                            max(interval + 1, round(current.intervalDays * current.ease * 1.3).toLong())
                                .coerceIn(1, 36_500)
                        }
                    }
                }
                else -> interval
            }
            dueAt = nowMs + adjustedInterval * 86_400_000L
            return Step(repetitions, adjustedInterval, nextEase(current.ease, q), dueAt)
        }
        /**
         * Reached only for quality below 3; passing answers return earlier with the adjusted
         * interval.
         */
        return Step(repetitions, interval, nextEase(current.ease, q), dueAt)
    }

    private fun nextEase(ease: Double, q: Int): Double {
        val d = (5 - q).toDouble()
        // Quality 5 adds 0.1, quality 4 keeps the ease, quality 3 subtracts 0.14 (2.5 → 2.36), and
        // quality 0 subtracts 0.8; the ease never goes below 1.3.
        return (ease + 0.1 - d * (0.02 * d + 0.08)).coerceAtLeast(1.3)
    }

    fun previewLabels(current: State): JSONObject {
        // The time given is zero because only the intervals are read. For a new card the labels
        // are 1, 1 and 4 days; for State(2, 6, 2.5) they are 7, 15 and 20 days.
        val hard = next(current, 3, 0).intervalDays.coerceAtLeast(1)
        val good = next(current, 4, 0).intervalDays.coerceAtLeast(1)
        // Easy is forced to at least one day more than good, so its label always shows a longer
        // interval.
        val easy = max(good + 1, next(current, 5, 0).intervalDays)
        return JSONObject()
            .put("again", "10分钟")
            .put("hard", "${hard}天")
            .put("good", "${good}天")
            .put("easy", "${easy}天")
    }
}
