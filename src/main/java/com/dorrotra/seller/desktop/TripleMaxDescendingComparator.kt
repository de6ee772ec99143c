/*
 * Sorts triples by the larger of their second and third numbers, highest first, after converting
 * each number to Long.
 */
package com.dorrotra.seller.desktop

class TripleMaxDescendingComparator : Comparator<Triple<Any?, Number, Number>> {
    override fun compare(a: Triple<Any?, Number, Number>, b: Triple<Any?, Number, Number>): Int =
        compareValues(b.second.toLong().coerceAtLeast(b.third.toLong()), a.second.toLong().coerceAtLeast(a.third.toLong()))
}
