/*
 * Expense holds one spending record and converts it to and from a JSON object with short keys;
 * fromJson reverses toJson.
 */
package com.dorrotra.seller.desktop

import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════
// EXPENSES — anything you spend on (asset you kept/lent, supply
// bought, tool, personnel, digital outlay — no restrictions).
// ═══════════════════════════════════════════════════════════════
data class Expense(val id: String, val time: Long, val category: String,
                   val note: String, val amount: Long, val paidWith: String,
                   val pending: Boolean = false) {
    /**
     * The pending flag is not written here, so it does not survive a round trip through JSON.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("t", time).put("cat", category)
        .put("note", note).put("a", amount).put("pw", paidWith)

    companion object {
        // Missing keys become empty strings or 0, and pending comes from the caller rather than
        // the JSON.
        fun fromJson(o: JSONObject, pending: Boolean = false): Expense = Expense(
            id = o.optString("id"),
            time = o.optLong("t"),
            category = o.optString("cat"),
            note = o.optString("note"),
            amount = o.optLong("a"),
            paidWith = o.optString("pw"),
            pending = pending
        )
    }
}
