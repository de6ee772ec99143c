/*
 * Holds one sale and converts it to and from JSON with short keys. Website orders come in through
 * fromWeb, which puts the order status in pay and sets cost to zero.
 */
package com.dorrotra.seller.desktop

import org.json.JSONObject

data class Sale(
    val id: String,
    val time: Long,
    val phone: String,
    val name: String,
    val product: String,
    val amount: Long,
    val cost: Long,
    val pay: String,
    val endDate: Long,
    val months: Int,
    val email: String,
    val fromWebsite: Boolean = false,
    val pending: Boolean = false
) {
    val profit: Long get() = amount - cost
    /**
     * For website sales pay holds the status, so "wc-Completed" becomes "completed"; other sales
     * give "".
     */
    val webStatus: String get() = if (fromWebsite) pay.removePrefix("wc-").lowercase() else ""
    /**
     * Non-website sales always count; website sales count unless their status is in
     * Hisaab.notIncome.
     */
    val countsAsIncome: Boolean get() = !fromWebsite || webStatus !in Hisaab.notIncome

    /**
     * fromWebsite and pending are not written, so reading back with fromJson leaves fromWebsite
     * false.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("t", time).put("ph", phone).put("n", name).put("p", product)
        .put("a", amount).put("c", cost).put("pm", pay).put("e", endDate).put("m", months)
        .put("r", 0).put("em", email)

    companion object {
        fun fromJson(o: JSONObject, pending: Boolean = false) = Sale(
            o.optString("id"), o.optLong("t"), o.optString("ph"), o.optString("n"),
            o.optString("p"), o.optLong("a"), o.optLong("c"), o.optString("pm"),
            o.optLong("e"), o.optInt("m"), o.optString("em"), pending = pending
        )
        // Cost, endDate, months and email are fixed to 0 or "", so profit equals amount.
        fun fromWeb(o: JSONObject) = Sale(
            o.optString("id"), o.optLong("t"), o.optString("ph"), o.optString("n"),
            o.optString("p"), o.optLong("a"), 0L, o.optString("st"), 0, 0, "", fromWebsite = true
        )
    }
}
