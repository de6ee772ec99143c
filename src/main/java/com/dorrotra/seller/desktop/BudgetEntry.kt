/*
 * Holds one budget record and converts it to and from a JSON object with short keys; the pending
 * flag is never written, so the caller supplies it when reading.
 */
package com.dorrotra.seller.desktop

import org.json.JSONObject

data class BudgetEntry(
    val id: String,
    val time: Long,
    val kind: String,
    val category: String,
    val note: String,
    val amount: Long,
    val pending: Boolean = false,
) {
    /**
     * Since pending is left out, fromJson sets it from its own argument.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("t", time).put("k", kind).put("cat", category)
        .put("note", note).put("a", amount)

    companion object {
        // Missing keys give an empty string or 0, and kind falls back to "out".
        fun fromJson(o: JSONObject, pending: Boolean = false): BudgetEntry = BudgetEntry(
            id = o.optString("id"), time = o.optLong("t"), kind = o.optString("k", "out"),
            category = o.optString("cat"), note = o.optString("note"),
            amount = o.optLong("a"), pending = pending,
        )
    }
}
