package com.dorrotra.seller.desktop

import com.sun.jna.platform.win32.Crypt32Util

/** Windows mein data current user ki DPAPI se lipta (dusre PC pe nahi khulega). Doosre OS pe as-is. */
object Secure {
    /**
     * Checked once when the object loads. Any os.name containing "win" uses DPAPI.
     */
    private val windows = System.getProperty("os.name").lowercase().contains("win")
    fun protect(data: ByteArray): ByteArray = if (windows) Crypt32Util.cryptProtectData(data) else data
    fun unprotect(data: ByteArray): ByteArray = if (windows) Crypt32Util.cryptUnprotectData(data) else data
}
