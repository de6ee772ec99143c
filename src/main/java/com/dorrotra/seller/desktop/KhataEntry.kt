/*
 * Represents a ledger entry for a named contact with an amount, a direction and a settlement
 * status, stored in JSON under short keys.
 */
package com.dorrotra.seller.desktop

import org.json.JSONObject

data class KhataEntry(
    val id: String,
    val time: Long,
    val name: String,
    val phone: String,
    val amount: Long,
    val kind: String = "lena",
    val note: String = "",
    val status: String = "pending",
    val doneAt: Long = 0L
) {

    val pending: Boolean get() = status == "pending"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("t", time).put("n", name).put("ph", phone)
        .put("a", amount).put("k", kind).put("note", note).put("st", status).put("dt", doneAt)

    companion object {
        // Any kind other than dena is read as lena, and any status other than received is read as
        // pending, so a decoded entry holds only these values.
        fun fromJson(o: JSONObject): KhataEntry = KhataEntry(o.optString("id"), o.optLong("t"), o.optString("n"), o.optString("ph"), o.optLong("a"), if (o.optString("k") == "dena") "dena" else "lena", o.optString("note"), if (o.optString("st") == "received") "received" else "pending", o.optLong("dt"))
    }
}
