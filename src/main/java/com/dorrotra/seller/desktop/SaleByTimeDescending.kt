/*
 * Orders sales by time descending, so times 5 and 9 put 9 first.
 */
package com.dorrotra.seller.desktop

private class SaleByTimeDescending : Comparator<Sale> {
    override fun compare(a: Sale, b: Sale): Int = compareValues(b.time, a.time)
}
