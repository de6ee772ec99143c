/*
 * Value record of status, until, since and daysLeft, each defaulting to empty or zero.
 */
package com.dorrotra.seller.desktop

data class Lic(val status: String = "", val until: Long = 0, val daysLeft: Int = 0, val since: Long = 0)
