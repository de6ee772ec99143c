/*
 * ExtrasData keeps four lists of extra records (khata, reminders, goals, committees) together with
 * every other key of the same JSON record. fromJson copies the input, strips the four list keys
 * into rest and parses each array into its entry type. toJson starts from a copy of rest and
 * writes the four arrays back, so a fromJson then toJson round trip keeps unrelated keys.
 */
package com.dorrotra.seller.desktop

import org.json.JSONArray
import org.json.JSONObject

data class ExtrasData(
    val khata: List<KhataEntry> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val goals: List<Goal> = emptyList(),
    val committees: List<Committee> = emptyList(),
    /** Any non-Extras keys in the record, carried through unchanged. */
    val rest: JSONObject = JSONObject()
) {
    fun toJson(): JSONObject {
        // Copy rest through its string form so the put calls below never change the rest object
        // held by this instance.
        val o = JSONObject(rest.toString())
        o.put("khata", JSONArray(khata.map { it.toJson() }))
        o.put("reminders", JSONArray(reminders.map { it.toJson() }))
        o.put("goals", JSONArray(goals.map { it.toJson() }))
        o.put("committees", JSONArray(committees.map { it.toJson() }))
        return o
    }

    companion object {
        fun fromJson(o: JSONObject): ExtrasData {
            // Work on a copy so that removing the four keys leaves the caller's JSONObject
            // untouched.
            val rest = JSONObject(o.toString()).apply {
                remove("khata"); remove("reminders"); remove("goals"); remove("committees")
            }
            // Parses each object of the array under k, skipping non-objects and failed parses.
            fun <T> list(k: String, f: (JSONObject) -> T?): List<T> {
                // A missing key, or one that does not hold an array, gives an empty list.
                val a = o.optJSONArray(k) ?: JSONArray()
                return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(f) }
            }
            return ExtrasData(
                khata = list("khata", KhataEntry::fromJson),
                reminders = list("reminders", Reminder::fromJson),
                goals = list("goals", Goal::fromJson),
                committees = list("committees", Committee::fromJson),
                rest = rest
            )
        }
    }
}
