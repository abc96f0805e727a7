/*
 * Fills an empty question store once from a bundled JSON asset. It maps two field layouts into one
 * shape before importing them.
 */
package com.zalbetro.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SeedAssets {
    /** 本地题库为空时，把 assets/questions.json 导入进去。 */
    fun ensureQuestions(context: Context, store: LocalStore) {
        // Any existing question skips seeding, so later launches never import the asset again.
        if (store.countQuestions() > 0) return
        try {
            val raw = context.assets.open("questions.json").use { it.readBytes().toString(Charsets.UTF_8) }
            val src = JSONArray(raw)
            val out = JSONArray()
            for (i in 0 until src.length()) {
                val o = src.getJSONObject(i)
                // Accepts either q/a/k or stem/options/answerIndex, and uses grade when level is
                // missing. For example, {"stem":"…","options":[…],"answerIndex":2} becomes q, a
                // and k=2, with subject "常识" and difficulty 2 as defaults.
                out.put(
                    JSONObject()
                        .put("id", o.optString("id"))
                        .put("subject", o.optString("subject", "常识"))
                        .put("level", o.optString("level", o.optString("grade", "三年级")))
                        .put("difficulty", o.optInt("difficulty", 2))
                        .put("q", o.optString("q", o.optString("stem")))
                        .put("a", o.optJSONArray("a") ?: o.optJSONArray("options"))
                        .put("k", if (o.has("k")) o.optInt("k") else o.optInt("answerIndex", 0))
                        .put("tip", o.optString("tip", "")),
                )
            }
            // Import runs only after every item is mapped, so one bad entry leaves the store
            // empty.
            store.importQuestions(out)
        } catch (_: Exception) {
            // 读取或解析失败时题库保持为空
        }
    }
}
