package com.dorrotra.seller.desktop

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.readBytes
import kotlin.io.writeBytes

/**
 * App lock PIN. Stored as an iterated SHA-256 hash with a random salt,
 * wrapped by [Secure].
 */
object PinLock {
    /**
     * APPDATA is used when set; otherwise the file goes under user.home.
     */
    private val file = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "FDS Seller Assistant").apply { mkdirs() }.let { File(it, "pin.bin") }

    fun isSet() = file.exists()

    fun set(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        file.writeBytes(Secure.protect(salt + hash(salt, pin)))
    }

    fun clear() { file.delete() }

    /**
     * A missing or unreadable file, or a failed unprotect, counts as a wrong PIN.
     */
    fun check(pin: String): Boolean = runCatching {
        val data = Secure.unprotect(file.readBytes())
        // The first 16 bytes are the salt written by set; the rest is the digest.
        val salt = data.copyOfRange(0, 16)
        MessageDigest.isEqual(data.copyOfRange(16, data.size), hash(salt, pin))
    }.getOrDefault(false)

    private fun hash(salt: ByteArray, pin: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        // The salt is fed once, then the PIN bytes 10,000 times, into one digest. Changing this
        // breaks every stored PIN.
        repeat(10000) { md.update(pin.toByteArray()) }
        return md.digest()
    }

    private const val MAX_TRIES = 5
    /**
     * These counters live only in memory, so a restart resets them.
     */
    var tries = 0
    var waitUntil = 0L

    /** Verify with a one-minute lockout after repeated mistakes. */
    fun tryUnlock(pin: String): Boolean {
        // During a lockout every attempt fails without checking and is not counted.
        if (System.currentTimeMillis() < waitUntil) return false
        return if (check(pin)) {
            tries = 0
            true
        } else {
            tries++
            if (tries >= MAX_TRIES) {
                tries = 0
                waitUntil = System.currentTimeMillis() + 60_000
            }
            false
        }
    }

}
