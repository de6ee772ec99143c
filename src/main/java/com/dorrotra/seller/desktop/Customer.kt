package com.dorrotra.seller.desktop

// One buyer across all orders.
data class Customer(val name: String, val phone: String, val email: String,
                    val orders: Int, val spent: Long, val lastProduct: String, val last: Long,
                    val lastEnd: Long = 0L)
