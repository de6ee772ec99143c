/*
 * Lists the thirteen screens, from Dashboard through Settings, in declaration order.
 */
package com.dorrotra.seller.desktop

enum class Page { Dashboard, Sales, Expenses, Products, Customers, Renewals, Budget, Khata, Reminders, Committee, Staff, Closing, Settings }
