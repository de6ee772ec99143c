/*
 * An exception with the fixed message "locked" that carries a contact string for callers.
 */
package com.dorrotra.seller.desktop

class LockedException(val contact: String) : Exception("locked")
