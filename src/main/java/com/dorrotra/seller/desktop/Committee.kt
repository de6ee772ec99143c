package com.dorrotra.seller.desktop

import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════
// COMMITTEES — rotating savings
// Each month, one member collects the whole pot (every member's
// monthly amount). The RECEIVER is derived purely from the data:
// the member at index = (monthIndex(month) - monthIndex(start)),
// with each member holding one turn in join order. Payments are
// tracked as a set of "monthKey|memberId".
// ═══════════════════════════════════════════════════════════════
data class Committee(val id: String,
                     val name: String,
                     val amount: Long,            // each member pays this, every month
                     val start: String,           // monthKey the pot first goes out ("yyyy-MM")
                     val members: List<CMember> = emptyList(),
                     val paid: Set<String> = emptySet()) {          // "monthKey|memberId"
    /**
     * Zero with no members; e.g. 5000 from each of 4 members makes a pot of 20000.
     */
    val pot: Long get() = amount * members.size

    // Rotation position for a month (can be negative = before it starts)
    fun index(monthKey: String): Int {
        // "yyyy-MM" to a running month count; unparsable year counts as 0, missing month as January
        fun monthIndex(k: String): Int {
            val y = k.substringBefore('-').toIntOrNull() ?: return 0
            val m = k.substringAfter('-').toIntOrNull() ?: 1
            // Months are numbered 1 to 12, so the minus 1 makes consecutive keys differ by exactly
            // 1 across a year boundary.
            return y * 12 + m - 1
        }
        return monthIndex(monthKey) - monthIndex(start)
    }

    /**
     * There is no wraparound: a negative index, or one past the last member, yields null.
     */
    fun turnOf(monthKey: String): CMember? = members.getOrNull(index(monthKey))

    /**
     * The key must be spelled exactly as stored, so an unpadded month never matches a padded one.
     */
    fun hasPaid(monthKey: String, memberId: String): Boolean = "$monthKey|$memberId" in paid

    /**
     * The short keys "n" and "a" must stay in step with fromJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("n", name).put("a", amount).put("start", start)
        .put("members", JSONArray(members.map { it.toJson() }))
        .put("paid", JSONArray(paid.toList()))

    companion object {
        // Missing fields load as empty strings or zero, non-object member entries are dropped, and
        // duplicate paid keys collapse.
        fun fromJson(o: JSONObject): Committee = Committee(
            id = o.optString("id"),
            name = o.optString("n"),
            amount = o.optLong("a"),
            start = o.optString("start"),
            members = o.optJSONArray("members")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(CMember::fromJson) }
            } ?: emptyList(),
            paid = o.optJSONArray("paid")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.toSet()
            } ?: emptySet()
        )
    }
}
