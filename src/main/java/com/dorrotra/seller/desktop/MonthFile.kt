/*
 * Value record of a month label, file name, size and time.
 */
package com.dorrotra.seller.desktop

data class MonthFile(val month: String, val name: String, val size: Long, val time: Long)
