/*
 * Round-trip tests for the extras: each saves an ExtrasData through saveExtrasAndReport against
 * FakeSellerApi, pulls it back and compares. They then check the pure helpers in ExtrasMath and on
 * Committee. Keys the model doesn't know, kept in rest, must survive the trip.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExtrasTest {
    @AfterEach fun reset() { AppModel().unlink() }

    /**
     * Asserting "ok" first makes a failed save fail here rather than at the later comparison.
     */
    private fun saveAndPull(next: ExtrasData): ExtrasData = runBlocking {
        val m = linkedModel()
        val msg = mutableStateOf("")
        saveExtrasAndReport("ok", "fail", m, m.data!!, next, msg)
        assertEquals("ok", msg.value)
        Api.pull("tok-1").extras
    }

    @Test fun khataEntryComesBackAsSavedAndItsReminderFollowsTheLanguage() {
        FakeSellerApi().use {
            val k = KhataEntry("k", 1, "Imran", "03001112233", 5000, "lena", "Netflix", "received", 9)
            val back = saveAndPull(ExtrasData(khata = listOf(k, k.copy(id = "d", kind = "dena", status = "pending", doneAt = 0)), rest = JSONObject().put("staff", "kept")))
            assertEquals(listOf(k, k.copy(id = "d", kind = "dena", status = "pending", doneAt = 0)), back.khata)
            assertEquals("kept", back.rest.getString("staff"))
            // The English reminder formats 5000 as "Rs 5,000", names the item and signs with the
            // shop name.
            assertEquals("Hello Imran! Reminder: Rs 5,000 is still due (Netflix). Please pay soon. Thank you – Shop",
                ExtrasMath.khataText(k, "Shop", false))
            // The Roman Urdu text for a dena entry uses different wording.
            assertTrue(ExtrasMath.khataText(k.copy(kind = "dena"), "Shop", true).contains("wapas kar dunga"))
        }
    }

    @Test fun reminderComesBackAsSavedAndIsDueFromTheDayBeforeUntilPaid() = runBlocking {
        FakeSellerApi().use { api ->
            val r = Reminder("r", "Electricity", 6500, 10, "Electricity")
            assertEquals(listOf(r), saveAndPull(ExtrasData(reminders = listOf(r))).reminders)
            fun at(d: Int) = Hisaab.atDate(LocalDate.of(2026, 12, d), 0)
            // Day 10 is due from day 9 but not on day 8; a month marked done or a switched-off
            // reminder is never due.
            assertFalse(ExtrasMath.reminderDue(r, at(8)))
            assertTrue(ExtrasMath.reminderDue(r, at(9)))
            assertFalse(ExtrasMath.reminderDue(r.copy(doneMonth = "2026-12"), at(20)))
            assertFalse(ExtrasMath.reminderDue(r.copy(on = false), at(20)))
            // Day 31 in 30-day November is expected to be due on 29 Nov, the day before the
            // month's last day.
            assertTrue(ExtrasMath.reminderDue(r.copy(day = 31), Hisaab.atDate(LocalDate.of(2026, 11, 29), 0)))
            // ReminderDayComparator sorts by day, earliest first.
            assertEquals(listOf(1, 10, 20), listOf(r, r.copy(day = 20), r.copy(day = 1)).sortedWith(ReminderDayComparator()).map { it.day })
            markBudgetEntryPaid(linkedModel(), BudgetEntry("p", at(10), Budget.OUT, "Electricity", "Electricity", 6500))
            assertEquals(6500L, api.kinds("budget").single().getLong("a"))
            // A bill marked paid becomes a pending budget entry of its amount.
            assertEquals(listOf(true), Api.pull("tok-1").budget.map { it.pending })
        }
    }

    @Test fun committeeComesBackAsSavedWithTurnsAndPayments() {
        FakeSellerApi().use {
            val c = Committee("c", "Family", 10000, "2026-10", listOf(CMember("m1", "Ammi", "0300"), CMember("m2", "Ali")), setOf("2026-11|m2"))
            val back = saveAndPull(ExtrasData(committees = listOf(c))).committees.single()
            assertEquals(c, back)
            // The pot is amount × members: 10000 × 2 = 20000.
            assertEquals(20000L, back.pot)
            assertEquals("Ammi", back.turnOf("2026-10")?.name)
            // Turns follow member order from the start month: Ammi in Oct and Ali in Nov, with
            // nobody after the last member or before the start.
            assertEquals("Ali", back.turnOf("2026-11")?.name)
            assertNull(back.turnOf("2026-12"))
            assertNull(back.turnOf("2026-09"))
            // Payments are kept as "month|memberId" keys.
            assertTrue(back.hasPaid("2026-11", "m2"))
            assertFalse(back.hasPaid("2026-11", "m1"))
        }
    }
}
