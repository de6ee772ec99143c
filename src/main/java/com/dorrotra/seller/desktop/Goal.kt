/*
 * Models a savings goal with its progress percentage and converts it to and from JSON with short
 * keys.
 */
package com.dorrotra.seller.desktop

import org.json.JSONObject

data class Goal(val id: String, val name: String, val target: Long, val saved: Long = 0L) {

    /**
     * Saved 150 of target 100 gives 150, clamped to 100; a target of 0 or below gives 0.
     */
    val pct: Int
        get() = if (target <= 0L) 0 else ((saved * 100L) / target).toInt().coerceIn(0, 100)

    fun toJson(): JSONObject = JSONObject().put("id", id).put("n", name).put("target", target).put("saved", saved)

    companion object {
        fun fromJson(o: JSONObject): Goal = Goal(
            o.optString("id"),
            o.optString("n"),
            o.optLong("target"),
            o.optLong("saved")
        )
    }
}
