/*
 * Immutable product record; stock defaults to -1, lowAt to 2.
 */
package com.dorrotra.seller.desktop

data class Product(val name: String, val price: String, val details: String, val fromWebsite: Boolean,
                   val stock: Int = -1, val lowAt: Int = 2)
