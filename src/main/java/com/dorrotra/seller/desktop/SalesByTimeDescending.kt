/*
 * Orders sales newest first by comparing time with arguments swapped.
 */
package com.dorrotra.seller.desktop

private class SalesByTimeDescending : Comparator<Sale> {
    override fun compare(a: Sale, b: Sale) = compareValues(b.time, a.time)
}
