/*
 * Tests the office side effects against FakeSellerApi: saving and deleting expenses with their
 * form state, staff payments through AppModel.addExpense, and expense categories kept in extras.
 * It also covers Excel and monthly backup downloads and loading the website key. Form holds the
 * MutableStates the screens pass to saveExpense and deleteExpense. It starts from non-default
 * values, so cleared() proves the reset. Setting api.status to 500 forces failures.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OfficeTest {
    @AfterEach fun reset() { AppModel().unlink() }

    private val cats = listOf("Rent", "Other")
    private class Form {
        val editing = mutableStateOf<Expense?>(Expense("x", 0, "Other", "", 1, "Cash"))
        val askDel = mutableStateOf(true); val note = mutableStateOf("n"); val amount = mutableStateOf("5")
        val cat = mutableStateOf("Other"); val toast = mutableStateOf(""); val err = mutableStateOf("")
        val busy: MutableState<Boolean> = mutableStateOf(true)
        // Cleared means no edit open, no delete prompt, an empty note and amount, and the category
        // back to the first of cats, Rent.
        fun cleared() = editing.value == null && !askDel.value && note.value == "" && amount.value == "" && cat.value == "Rent"
    }

    @Test fun expenseIsAddedThenReplacedByIdNewestFirstAndKeptOnFailure() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel(Snapshot("S", emptyList(), listOf(Expense("old", 5, "Rent", "", 10, "Cash")), emptyList(), 0))
            val f = Form()
            val e = Expense("new", 9, "Other", "tea", 50, "Cash")
            saveExpense(m, m.data!!, e, "ok", "fail", null, cats, f.editing, f.askDel, f.note, f.amount, f.cat, f.toast, f.err, f.busy)
            // New (time 9) is placed before old (time 5), newest first.
            assertEquals(listOf("new", "old"), m.data!!.expenses.map { it.id })
            assertTrue(f.cleared() && f.toast.value == "ok" && !f.busy.value)
            saveExpense(m, m.data!!, e.copy(amount = 70, time = 1), "ok", "fail", e, cats, f.editing, f.askDel, f.note, f.amount, f.cat, f.toast, f.err, f.busy)
            // Editing new to time 1 replaces it by id and re-sorts it behind old.
            assertEquals(listOf("old" to 10L, "new" to 70L), m.data!!.expenses.map { it.id to it.amount })
            // The server sees ed 0 for the add and 1 for the edit.
            assertEquals(listOf(0, 1), api.kinds("expenses").map { it.optInt("ed") })
            api.status = 500
            val g = Form()
            saveExpense(m, m.data!!, e.copy(id = "z"), "ok", "fail", null, cats, g.editing, g.askDel, g.note, g.amount, g.cat, g.toast, g.err, g.busy)
            assertEquals(2, m.data!!.expenses.size)
            // On failure the list stays at two and the fresh form keeps its amount.
            assertEquals("fail", g.err.value); assertEquals("5", g.amount.value)
        }
    }

    @Test fun deletedExpenseLeavesTheListAndClearsTheFormOnlyAfterTheServer() = runBlocking {
        FakeSellerApi().use { api ->
            val e = Expense("a", 1, "Rent", "", 10, "Cash")
            val m = linkedModel(Snapshot("S", emptyList(), listOf(e), emptyList(), 0))
            val f = Form()
            api.status = 500
            deleteExpense(m, m.data!!, "ok", "fail", e, cats, f.editing, f.askDel, f.note, f.amount, f.cat, f.toast, f.err, f.busy)
            assertEquals(1, m.data!!.expenses.size)
            // A failed delete keeps the expense and leaves the delete prompt open.
            assertEquals("fail", f.err.value); assertTrue(f.askDel.value && !f.busy.value)
            api.status = 200
            deleteExpense(m, m.data!!, "ok", "fail", e, cats, f.editing, f.askDel, f.note, f.amount, f.cat, f.toast, f.err, f.busy)
            assertEquals(0, m.data!!.expenses.size)
            assertTrue(f.cleared() && f.toast.value == "ok")
            // A delete is sent as an expenses item with del set to 1.
            assertEquals(1, api.kinds("expenses").single().getInt("del"))
            api.shop.put("expenses", org.json.JSONArray().put(e.toJson()))
            // Pull hides the deleted id even though the server still lists it.
            assertEquals(0, Api.pull("tok-1").expenses.size)
        }
    }

    @Test fun staffPaymentAppearsAsAnExpenseOrThrows() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel()
            m.addExpense(Expense("stf-1", 1, "Staff", "Advance: Hamza", 5000, "Cash", true))
            assertEquals("stf-1", m.data!!.expenses.single().id)
            assertEquals("Staff", api.kinds("expenses").single().getString("cat"))
            api.status = 500
            // A staff payment the server rejects throws IllegalStateException and is not added.
            assertThrows<IllegalStateException> { runBlocking { m.addExpense(Expense("stf-2", 2, "Staff", "", 1, "Cash")) } }
            assertEquals(1, m.data!!.expenses.size)
        }
    }

    @Test fun expenseCategoriesAreSavedWithOtherLast() {
        val d = Snapshot("S", emptyList(), emptyList(), emptyList(), 0)
        assertEquals(Hisaab.EXPENSE_CATS, bizCats(d))
        val rest = JSONObject().put("biz_cats", org.json.JSONArray(listOf("Rent", "Other", " ", "Fuel", "Rent")))
        // Blank and repeated names are dropped and Other moves last: Rent, Other, blank, Fuel,
        // Rent gives Rent, Fuel, Other.
        assertEquals(listOf("Rent", "Fuel", "Other"), bizCats(d.copy(extras = ExtrasData(rest = rest))))
    }

    @Test fun excelAndMonthlyBackupsWriteTheServersBytes() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel()
            val msg = mutableStateOf<String?>(null)
            saveExcel("saved ", "fail", m, msg)
            val name = msg.value!!.removePrefix("saved ")
            assertTrue(name.startsWith("FDS-Hisaab-"))
            // The file lands in Prefs.downloads under the name reported in msg.
            assertEquals("xlsx-bytes", File(Prefs.downloads, name).readText())
            val files = loadMonthFiles(m)!!
            // A name containing ../ is not written, so only the server's one file counts.
            assertEquals(1, saveMonthFiles(files + MonthFile("x", "../evil.xlsx", 1, 1), m))
            assertEquals("xlsx-bytes", File(backupDir, "FDS-2026-11.xlsx").readText())
            api.status = 500
            saveExcel("saved ", "fail", m, msg)
            assertEquals("fail", msg.value)
            // On a server error the Excel message is the fail text and the month list is null.
            assertNull(loadMonthFiles(m))
        }
    }

    @Test fun websiteKeyIsShownOnlyWhenItHasTheRightForm() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel()
            val key = mutableStateOf(""); val msg = mutableStateOf(""); val busy = mutableStateOf(true)
            loadSiteKey("fail", m, key, msg, busy)
            assertEquals("A".repeat(43), key.value)
            api.siteKey = "short"
            loadSiteKey("fail", m, key, msg, busy)
            // A key of the wrong form is rejected: the old 43-character key stays and the fail
            // text is shown.
            assertEquals("A".repeat(43), key.value)
            assertEquals("fail", msg.value)
        }
    }
}
