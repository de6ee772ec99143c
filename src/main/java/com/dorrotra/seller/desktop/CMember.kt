/*
 * Converts a member to and from JSON under the short keys id, n and ph; fromJson gives empty
 * strings for missing keys.
 */
package com.dorrotra.seller.desktop

import org.json.JSONObject

/** A member with id, name and phone. */
data class CMember(val id: String, val name: String, val phone: String = "") {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("n", name).put("ph", phone)
    companion object {
        fun fromJson(o: JSONObject) =
            CMember(o.optString("id"), o.optString("n"), o.optString("ph"))
    }
}
