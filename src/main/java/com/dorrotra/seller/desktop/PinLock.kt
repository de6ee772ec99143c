/*
 * Keeps an optional four-digit app-lock PIN in a pin.bin file and provides the two screens that
 * use it. Setting a PIN stores a fresh 16-byte salt and its salted SHA-256 digest, passed through
 * Secure.protect. Checking reverses this with Secure.unprotect and compares the digests. tryUnlock
 * adds an attempt counter and a lockout deadline held on the object, so PinScreen and the turn-off
 * button in PinCard share the same five-try allowance. The PIN counts as on exactly when the file
 * exists.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * App lock PIN. Stored as an iterated SHA-256 hash with a random salt,
 * wrapped by [Secure].
 */
object PinLock {
    /**
     * Uses APPDATA when it is defined, otherwise the home directory; mkdirs runs once when the
     * object initialises, so later writes find the folder.
     */
    private val file = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "FDS Seller Assistant").apply { mkdirs() }.let { File(it, "pin.bin") }

    fun isSet() = file.exists()

    fun set(pin: String) {
        // A new salt on every set means the same PIN stores different bytes each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Before wrapping, bytes 0-15 are the salt and the rest is the 32-byte digest, and check
        // relies on this layout.
        file.writeBytes(Secure.protect(salt + hash(salt, pin)))
    }

    fun clear() { file.delete() }

    /**
     * Any failure, such as a missing file, an unprotect error or data shorter than 16 bytes,
     * yields false instead of throwing.
     */
    fun check(pin: String): Boolean = runCatching {
        val data = Secure.unprotect(file.readBytes())
        val salt = data.copyOfRange(0, 16)
        // isEqual compares the arrays without stopping at the first differing byte.
        MessageDigest.isEqual(data.copyOfRange(16, data.size), hash(salt, pin))
    }.getOrDefault(false)

    private fun hash(salt: ByteArray, pin: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        // The PIN is fed 10000 times into one digest, so "1234" hashes the salt plus 40000 bytes,
        // which makes each guess costlier.
        repeat(10000) { md.update(pin.toByteArray()) }
        return md.digest()
    }

    private const val MAX_TRIES = 5
    /**
     * Both values live only in memory, so they reset when the process restarts; waitUntil is an
     * epoch-millisecond deadline.
     */
    var tries = 0
    var waitUntil = 0L

    /** Verify with a one-minute lockout after repeated mistakes. */
    fun tryUnlock(pin: String): Boolean {
        // During the lockout the PIN is not checked at all, so even the correct PIN fails.
        if (System.currentTimeMillis() < waitUntil) return false
        return if (check(pin)) {
            tries = 0
            true
        } else {
            // On the fifth consecutive miss the counter resets and waitUntil becomes now plus
            // 60000 ms. Misses during that wait are rejected above and do not count.
            tries++
            if (tries >= MAX_TRIES) {
                tries = 0
                waitUntil = System.currentTimeMillis() + 60_000
            }
            false
        }
    }

}

/** PIN screen shown when the app opens. */
@Composable
fun PinScreen(onOpen:()->Unit){
 var pin by remember{mutableStateOf("")}; var err by remember{mutableStateOf("")}
 val wrong=tr("Wrong PIN.","Ghalat PIN."); val wait=tr("Too many tries. Wait 1 minute.","Bohat dafa ghalat. 1 minute ruk jayein.")
 Box(Modifier.fillMaxSize(), contentAlignment=Alignment.Center){
  FdsCard(Modifier.width(380.dp), true){
   Column(verticalArrangement=Arrangement.spacedBy(12.dp), horizontalAlignment=Alignment.CenterHorizontally){
    Text("🔒", fontSize=40.sp)
    Text(tr("Enter your PIN","Apna PIN likhein"), fontSize=20.sp, fontWeight=FontWeight.Black)
    // Input keeps only digits, up to four, and the fourth digit triggers the attempt at once. On
    // failure, waitUntil is read again so the miss that starts a lockout already shows the wait
    // text.
    Field(pin,{pin=it.filter{c->c.isDigit()}.take(4); err=""; if(pin.length==4){ if(PinLock.tryUnlock(pin)) onOpen() else { err=if(System.currentTimeMillis()<PinLock.waitUntil) wait else wrong; pin="" } }},"PIN",Modifier.width(200.dp),true,"••••")
    if(err.isNotEmpty()) Text(err,color=warnRed,fontWeight=FontWeight.Bold)
    Hint(tr("Forgot it? Uninstall and install the app again, then link it with a new code from the phone. Your data is safe on the phone.","Bhool gaye? App dobara install karein aur phone se naye code se jorein. Aap ka data phone par mehfooz hai."))
   }
  }
 }
}

/** PIN settings card (turn ON with a new PIN; turn OFF after entering the current PIN). */
@Composable
fun PinCard(){
 // Starts from whether the file exists, then is updated locally after set or clear instead of
 // being read again.
 var on by remember{mutableStateOf(PinLock.isSet())}
 var a by remember{mutableStateOf("")}; var b by remember{mutableStateOf("")}; var cur by remember{mutableStateOf("")}
 var msg by remember{mutableStateOf("")}
 val okOn=tr("PIN is on ✓","PIN ON ho gaya ✓"); val okOff=tr("PIN is off.","PIN band ho gaya."); val bad=tr("Wrong PIN.","Ghalat PIN.")
 FdsCard{
  CardTitle("🔒 "+tr("PIN lock (optional)","PIN lock (marzi se)"))
  Hint(tr("Off: the app opens straight away. On: asks a 4-digit PIN every time it opens.","Band: app seedha khulti hai. ON: har dafa kholte waqt 4 hindson ka PIN maangti hai."))
  if(!on){
   Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically){
    Field(a,{a=it.filter{c->c.isDigit()}.take(4)},tr("New PIN","Naya PIN"),Modifier.width(140.dp),true,"••••")
    Field(b,{b=it.filter{c->c.isDigit()}.take(4)},tr("Again","Dobara"),Modifier.width(140.dp),true,"••••")
    // Enabled only when both entries are the same four digits; both fields are cleared after
    // saving.
    GoldButton(tr("Turn on","ON karein"),enabled=a.length==4&&a==b,onClick={PinLock.set(a);on=true;a="";b="";msg=okOn})
   }
  } else {
   Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.CenterVertically){
    Field(cur,{cur=it.filter{c->c.isDigit()}.take(4)},tr("Current PIN","Mojooda PIN"),Modifier.width(160.dp),true,"••••")
    // Uses tryUnlock, so misses here count toward the same lockout as the PIN screen; cur is
    // cleared either way.
    GhostButton(tr("Turn off","Band karein"),color=warnRed){ if(PinLock.tryUnlock(cur)){PinLock.clear();on=false;msg=okOff}else msg=bad; cur="" }
   }
  }
  // Shows whatever message the last button left; typing in the fields does not clear it.
  if(msg.isNotEmpty()) Hint(msg,okGreen)
 }
}
