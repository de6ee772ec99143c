/*
 * Holds a budget plan and converts it to and from a JSON object. toJson writes the salary, salary
 * day, saving percentage, per-category limits and both category lists. fromJson reads the same
 * keys back, with a saving percentage of 10 and a salary day of 1 when they are absent. pending is
 * never written, so it comes only from fromJson's argument.
 */
package com.dorrotra.seller.desktop

import org.json.JSONArray
import org.json.JSONObject

/** Budget plan with custom and hidden categories. Immutable state. */
data class BudgetPlan(
    val salary: Long = 0L, val savingPct: Int = 10,
    val limits: Map<String, Long> = emptyMap(), val salaryDay: Int = 1,
    val pending: Boolean = false,
    val customCats: List<String> = emptyList(), val hiddenCats: Set<String> = emptySet(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("salary", salary).put("salary_day", salaryDay).put("saving_pct", savingPct)
        .put("limits", JSONObject().apply { limits.forEach { (k, v) -> put(k, v) } })
        .put("custom_cats", JSONArray(customCats))
        .put("hidden_cats", JSONArray(hiddenCats.toList()))

    companion object {
        // Limits of zero or below are dropped, so {"food":0,"rent":500} yields only rent=500.
        // Duplicate custom categories keep only their first occurrence.
        fun fromJson(o: JSONObject, pending: Boolean = false): BudgetPlan {
            // Non-blank strings of the JSON array under key k, or empty if absent
            fun strs(k: String) = o.optJSONArray(k)?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList()
            return BudgetPlan(
                o.optLong("salary"), o.optInt("saving_pct", 10),
                o.optJSONObject("limits")?.let { j ->
                    j.keys().asSequence().associateWith { j.optLong(it) }.filterValues { it > 0 }
                } ?: emptyMap(), o.optInt("salary_day", 1), pending,
                strs("custom_cats").distinct(),
                strs("hidden_cats").toSet(),
            )
        }
    }
}
