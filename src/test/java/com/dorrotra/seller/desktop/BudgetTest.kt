/*
 * Checks the budget flow against FakeSellerApi: adding, editing and deleting entries on a linked
 * AppModel, the month summary from Budget.month, plan and custom-category changes, and saving
 * goals with the extras. Network tests open the fake server first, since it points Api.base at
 * itself. They then build a model with linkedModel and check both the model's snapshot and the
 * server inbox. Setting api.status to 500 forces failures.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BudgetTest {
    @AfterEach fun reset() { AppModel().unlink() }

    /**
     * Fixed entry time: 5 Dec 2026 at the start of the day in store time; entry() defaults to a
     * 100 Rent outgoing entry at that time.
     */
    private val t = Hisaab.atDate(LocalDate.of(2026, 12, 5), 0)
    private fun entry(id: String, time: Long = t, cat: String = "Rent", a: Long = 100, kind: String = Budget.OUT) =
        BudgetEntry(id, time, kind, cat, "", a)

    @Test fun entryIsReplacedByIdNewestFirstAndClearsTheFormOrLeavesAllOnFailure() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel(Snapshot("S", emptyList(), emptyList(), emptyList(), 0, budget = listOf(entry("a"), entry("b", t - 1))))
            val amount = mutableStateOf("300"); val note = mutableStateOf("n"); val day = mutableStateOf(LocalDate.of(2026, 1, 1))
            val msg = mutableStateOf(""); val busy = mutableStateOf(true); var done = false
            // Editing b moves it to t + 1, so after replacing by id the list is b (300) before a
            // (100), newest first.
            val edited = entry("b", t + 1, a = 300)
            submitBudgetEntry(m, m.data!!, edited, "ok", entry("b", t - 1), null, { done = true }, "fail", amount, note, day, msg, busy)
            assertEquals(listOf("b" to 300L, "a" to 100L), m.data!!.budget.map { it.id to it.amount })
            // On success the form empties and the day resets to today in the store zone.
            assertEquals(listOf("", "", LocalDate.now(Hisaab.zone)), listOf(amount.value, note.value, day.value))
            assertTrue(done && msg.value == "ok" && !busy.value)
            assertEquals(300L, api.kinds("budget").single().getLong("a"))
            // With the server failing, entry c is not added and the typed amount stays for a
            // retry.
            api.status = 500
            amount.value = "9"
            submitBudgetEntry(m, m.data!!, entry("c"), "ok", null, null, {}, "fail", amount, note, day, msg, busy)
            assertEquals(2, m.data!!.budget.size)
            assertEquals("9", amount.value); assertEquals("fail", msg.value)
        }
    }

    @Test fun deletedEntryLeavesOnlyAfterTheServerAndPullHidesIt() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel(Snapshot("S", emptyList(), emptyList(), emptyList(), 0, budget = listOf(entry("a"), entry("b"))))
            val failed = mutableStateOf(false); val busy = mutableStateOf(true)
            api.status = 500
            // Deletion waits for the server: on a 500 both entries stay and failed is set, while
            // busy still ends false.
            deleteBudgetEntry(m, m.data!!, {}, entry("a"), failed, busy)
            assertEquals(2, m.data!!.budget.size); assertTrue(failed.value); assertFalse(busy.value)
            api.status = 200; failed.value = false
            deleteBudgetEntry(m, m.data!!, {}, entry("a"), failed, busy)
            assertEquals(listOf("b"), m.data!!.budget.map { it.id }); assertFalse(failed.value)
            // The server still lists a, yet pull returns only b, so a deleted id stays hidden.
            api.shop.put("budget", org.json.JSONArray().put(entry("a").toJson()).put(entry("b").toJson()))
            assertEquals(listOf("b"), Api.pull("tok-1").budget.map { it.id })
        }
    }

    @Test fun monthSummaryReservesTheSavingGoalAndDropsPlanSalaryWhenOneIsEntered() {
        val plan = BudgetPlan(salary = 50000, savingPct = 10)
        val now = Hisaab.atDate(LocalDate.of(2026, 12, 22), 0)
        val m = Budget.month(listOf(entry("a", a = 20000), entry("b", a = 1000, kind = Budget.IN, cat = "Bonus")), plan, YearMonth.of(2026, 12), now)
        // Worked: salary 50000 from the plan, extra 1000 from the Bonus income and spent 20000, so
        // left is 50000 + 1000 − 20000 = 31000. The goal is 10% of 51000 = 5100, and 22 to 31 Dec
        // is 10 days.
        assertEquals(listOf(50000L, 1000L, 20000L, 31000L, 5100L, 10), listOf(m.salary, m.extra, m.spent, m.left, m.savingGoal, m.daysLeft.toLong()))
        // Per day is what is left after the goal, split over those days: 25900 / 10 = 2590. The
        // spent percent for 20000 of 51000 is 39.
        assertEquals((31000L - 5100L) / 10, m.perDay)
        assertEquals(39, m.spentPct)
        // A Salary income entry replaces the plan salary, so income is 60000 rather than 50000.
        val withSalary = Budget.month(listOf(entry("s", a = 60000, kind = Budget.IN, cat = "Salary")), plan, YearMonth.of(2026, 12), now)
        assertEquals(60000L, withSalary.income)
        // A month already past has no days left.
        assertEquals(0, Budget.month(emptyList(), plan, YearMonth.of(2026, 11), now).daysLeft)
    }

    @Test fun planIsQueuedAndComesBackPending() = runBlocking {
        FakeSellerApi().use {
            val m = linkedModel()
            val plan = Budget.addCat(BudgetPlan(salary = 90000, limits = mapOf("Fuel" to 4000L)), "School van")
            saveBudgetPlan(m, plan)
            val back = Api.pull("tok-1").budgetPlan
            // The plan comes back equal, apart from being marked pending.
            assertEquals(plan.copy(pending = true), back)
            // The custom category goes just before Other, which stays last.
            assertEquals(Budget.SPEND_CATS.dropLast(1) + "School van" + "Other", Budget.spendCats(back))
        }
    }

    @Test fun removedCustomCategoryMovesItsEntriesToOtherAsRegularEntries() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel()
            val plan = Budget.removeCat(BudgetPlan(customCats = listOf("School van")), "School van")
            assertEquals(emptyList(), plan.customCats)
            // A built-in category is hidden rather than removed.
            assertEquals(setOf("Rent"), Budget.removeCat(plan, "Rent").hiddenCats)
            val moved = listOf(entry("a", cat = "School van").copy(pending = true)).map { it.copy(category = "Other") }
            saveMovedEntries(moved, m)
            val sent = api.kinds("budget").single()
            assertEquals("Other", sent.getString("cat"))
            assertEquals(listOf("Other"), Api.pull("tok-1").budget.map { it.category })
        }
    }

    @Test fun savingGoalsAreSavedWithTheExtrasAndShowTheirPercent() = runBlocking {
        FakeSellerApi().use {
            val m = linkedModel()
            val msg = mutableStateOf("")
            saveExtrasAndReport("ok", "fail", m, m.data!!, ExtrasData(goals = listOf(Goal("g", "Bike", 150000, 45000))), msg)
            assertEquals("ok", msg.value)
            val g = Api.pull("tok-1").extras.goals.single()
            // 45000 of 150000 is 30%, and saving past the target caps at 100.
            assertEquals(30, g.pct)
            assertEquals(100, g.copy(saved = 200000).pct)
        }
    }
}
