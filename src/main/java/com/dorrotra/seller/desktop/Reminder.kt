package com.dorrotra.seller.desktop

import org.json.JSONObject

// A reminder for a day of the month (1–31); `doneMonth` records the month it was last marked done.
data class Reminder(
    val id: String, val title: String, val amount: Long = 0, val day: Int = 1,
    val category: String = "", val doneMonth: String = "", val on: Boolean = true,
) {
    /**
     * The short keys "a", "cat" and "done" must stay in step with fromJson.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("a", amount)
        .put("day", day).put("cat", category).put("done", doneMonth).put("on", on)
    companion object {
        // A stored day is clamped, so 0 becomes 1 and 40 becomes 31. A missing day gives 1, and a
        // missing "on" gives true.
        fun fromJson(o: JSONObject) = Reminder(o.optString("id"), o.optString("title"),
            o.optLong("a"), o.optInt("day", 1).coerceIn(1, 31), o.optString("cat"),
            o.optString("done"), o.optBoolean("on", true))
    }
}
