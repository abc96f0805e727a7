/*
 * Returns a copy of a choice question with its options in random order, remapping option images
 * and correct answers so they still point at the same options.
 */
package com.zalbetro.tv

import org.json.JSONArray
import org.json.JSONObject

object QuestionOptions {
    fun shuffled(question: JSONObject): JSONObject {
        if (question.optString("type", "single") !in listOf("single", "multiple")) return question
        val options = question.optJSONArray("a") ?: return question
        if (options.length() <= 1) return JSONObject(question.toString())
        return permute(question, (0 until options.length()).shuffled())
    }

    /**
     * order[i] is the original index shown at position i, so answer j moves to order.indexOf(j):
     * with order [2,0,1], k 0 becomes 1, and correctIndices [0,2] become [0,1] after sorting.
     */
    internal fun permute(question: JSONObject, order: List<Int>): JSONObject {
        val options = question.optJSONArray("a") ?: return question
        val result = JSONObject(question.toString())
        result.put("a", JSONArray(order.map { options.getString(it) }))
        val images = question.optJSONArray("optionImages")
        if (images != null && images.length() > 0) result.put("optionImages", JSONArray(order.map { images.optString(it) }))
        if (question.optString("type", "single") == "multiple") {
            val correct = question.getJSONArray("correctIndices")
            result.put("correctIndices", JSONArray((0 until correct.length()).map { order.indexOf(correct.getInt(it)) }.sorted()))
        } else {
            result.put("k", order.indexOf(question.getInt("k")))
        }
        return result
    }
}
