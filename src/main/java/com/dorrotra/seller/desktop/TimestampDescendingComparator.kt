package com.dorrotra.seller.desktop

import org.json.JSONObject

// Orders JSON entries by their "t" timestamp, newest first.
class TimestampDescendingComparator : Comparator<JSONObject> {
    /**
     * A missing or non-numeric "t" reads as 0, so it sorts after positive timestamps.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optLong("t"), a.optLong("t"))
}
