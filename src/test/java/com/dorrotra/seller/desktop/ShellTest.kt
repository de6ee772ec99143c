/*
 * Tests the desktop shell: the saved language choice, the PIN gate, linking with a code, and
 * refreshing a linked model. Each test checks both the model in hand and what a fresh AppModel()
 * reads back from saved state. The reset after each test unlinks, clears the PIN and zeroes its
 * wait time and try count, so no test inherits a link, a PIN or a lockout. Linking and refresh run
 * inside FakeSellerApi().use, and calls made after that block closes expect the network message.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShellTest {
    @AfterEach fun reset() { AppModel().unlink(); PinLock.clear(); PinLock.waitUntil = 0; PinLock.tries = 0 }

    /**
     * Choosing English must still be stored as a choice: a fresh model reads langChosen true with
     * urdu false.
     */
    @Test fun chosenLanguageIsRememberedForTheNextStart() {
        AppModel().setUrdu(false)
        val next = AppModel().saved
        assertTrue(next.langChosen)
        assertFalse(next.urdu)
    }

    @Test fun pinGateOpensOnlyForTheRightPinAndLocksAfterFiveMistakes() {
        assertFalse(PinLock.isSet())
        PinLock.set("1234")
        assertTrue(PinLock.isSet())
        assertFalse(PinLock.tryUnlock("9999"))
        assertTrue(PinLock.tryUnlock("1234"))
        // Five wrong PINs in a row; after them even the right PIN must be refused.
        repeat(5) { PinLock.tryUnlock("0000") }
        assertFalse(PinLock.tryUnlock("1234"))
    }

    /**
     * Runs linkAttempt with "locked", "net" and "wrong" as its three messages and busy starting
     * true. It checks that busy ends false, then returns the model with the error text, which is
     * empty on success.
     */
    private fun link(code: String): Pair<AppModel, String> = runBlocking {
        val m = AppModel(); val err = mutableStateOf(""); val busy = mutableStateOf(true)
        linkAttempt(m, "locked", "net", "wrong", mutableStateOf(code), err, busy)
        assertFalse(busy.value)
        m to err.value
    }

    @Test fun linkWithACodeAndItsThreeMessages() {
        FakeSellerApi().use { api ->
            assertEquals("wrong", link("000000").second)
            assertFalse(AppModel().linked)
            val (m, err) = link("482913")
            assertEquals("", err)
            assertTrue(m.linked)
            assertEquals("Test Shop", AppModel().saved.shop)
            AppModel().unlink()
            api.status = 402
            assertEquals("locked", link("482913").second)
        }
        assertEquals("net", link("482913").second)
    }

    @Test fun refreshLoadsLocksUnlinksOrReportsTheNetwork() = runBlocking {
        FakeSellerApi(JSONObject().put("shop", "Renamed Shop").put("license", JSONObject().put("status", "active"))).use { api ->
            val m = linkedModel(null)
            refreshModel(m)
            assertEquals("Renamed Shop", m.data?.shop)
            assertEquals("Renamed Shop", AppModel().saved.shop)
            assertEquals("active", m.data?.lic?.status)
            api.status = 402
            refreshModel(m)
            assertEquals("0300-LOCKED", m.locked)
            api.status = 200
            refreshModel(m)
            assertNull(m.locked)
            api.status = 401
            refreshModel(m)
            assertFalse(m.linked)
            assertFalse(AppModel().linked)
        }
        val m = linkedModel(null)
        refreshModel(m)
        assertEquals("network", m.error)
        assertFalse(m.loading)
    }
}
