/*
 * Orders budget entries newest first by comparing their time values in reverse.
 */
package com.dorrotra.seller.desktop

private class BudgetEntryTimeDescendingComparator : Comparator<BudgetEntry> {
    override fun compare(a: BudgetEntry, b: BudgetEntry): Int = compareValues(b.time, a.time)
}
