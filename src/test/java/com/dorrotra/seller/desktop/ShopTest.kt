/*
 * Tests a linked shop's sales and expenses against FakeSellerApi: adding, editing and deleting
 * sales, inbox rows read back by Api.pull and refreshModel, and the Hisaab sums behind the
 * dashboard, customers and renewals. Times are epoch milliseconds offset from t, the fixed 10 Dec
 * 2026 passed through Hisaab.atDate, one day being 86_400_000.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShopTest {
    private val day = LocalDate.of(2026, 12, 10)
    private val t = Hisaab.atDate(day, 0)

    @AfterEach fun reset() { AppModel().unlink() }

    /**
     * A saved sale must appear ahead of the older one and go out as exactly one sales row. When
     * the server fails, the snapshot stays as it was and the error text is set.
     */
    @Test fun addedSaleIsQueuedAndShownNewestFirstOrLeftOutOnFailure() = runBlocking {
        FakeSellerApi().use { api ->
            val old = sale("a", t - 86_400_000)
            val m = linkedModel(Snapshot("S", listOf(old), emptyList(), emptyList(), 0))
            val s = sale("b", Hisaab.atDate(day, 0)).copy(months = 3, endDate = Hisaab.addMonths(t, 3))
            val err = mutableStateOf(""); val busy = mutableStateOf(true); var saved = false
            saveSale("fail", m, m.data!!, s, err, busy) { saved = true }
            assertEquals(listOf("b", "a"), m.data!!.sales.map { it.id })
            assertEquals("b", api.kinds("sales").single().getString("id"))
            // Worked example: Hisaab.addMonths applied to 10 Dec 2026 with 3 months must reach the
            // row's e field as 10 Mar 2027.
            assertEquals(LocalDate.of(2027, 3, 10), Hisaab.date(api.kinds("sales").single().getLong("e")))
            assertTrue(saved && !busy.value)
            api.status = 500
            saveSale("fail", m, m.data!!, sale("c", t), err, busy) {}
            assertEquals(listOf("b", "a"), m.data!!.sales.map { it.id })
            assertEquals("fail", err.value)
        }
    }

    /**
     * Edits and deletes change the snapshot only once the server accepts them. An edit goes out as
     * a sales row with ed set to 1, and a delete rejected with 500 leaves the sale in place.
     */
    @Test fun editedAndDeletedSalesReachTheSnapshotOnlyAfterTheServer() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel(Snapshot("S", listOf(sale("a", t), sale("b", t - 1)), emptyList(), emptyList(), 0))
            val err = mutableStateOf("")
            saveSaleEdit(m, {}, "fail", sale("a", t, amount = 5000), err)
            assertEquals(5000, m.data!!.sales.first { it.id == "a" }.amount)
            assertEquals(1, api.kinds("sales").single().getInt("ed"))
            removeSale(m, {}, "fail", sale("b", t - 1), err)
            assertEquals(listOf("a"), m.data!!.sales.map { it.id })
            assertEquals("", err.value)
            api.status = 500
            removeSale(m, {}, "fail", sale("a", t), err)
            assertEquals(listOf("a"), m.data!!.sales.map { it.id })
            assertEquals("fail", err.value)
            // A queued edit and delete come back through pull: the edit replaces, the delete hides.
            api.status = 200
            // Stored rows a and b are placed in the fake shop and its inbox is emptied, so pull
            // sees only the edit and delete queued next.
            api.shop.put("sales", org.json.JSONArray().put(sale("a", t).toJson()).put(sale("b", t - 1).toJson()))
            api.inbox.clear()
            Api.editSale("tok-1", sale("a", t, amount = 7000)); Api.deleteSale("tok-1", sale("b", t - 1))
            val pulled = Api.pull("tok-1").sales
            assertEquals(listOf(7000L), pulled.map { it.amount })
            assertTrue(pulled.single().pending)
        }
    }

    /**
     * A queued add followed by a queued edit must show as one row with the edited amount: 2400 for
     * the sale and 4800 for the expense. Once deletes are queued as well, neither may show.
     */
    @Test fun refreshShowsAQueuedSaleOrExpenseOnceWithItsEditAndNotAfterItsDelete() = runBlocking {
        FakeSellerApi().use { api ->
            val m = linkedModel()
            val s = sale("p", t, amount = 2000); val e = Expense("q", t, "Hosting", "", 4500, "Cash")
            Api.addSale("tok-1", s); Api.editSale("tok-1", s.copy(amount = 2400))
            Api.addExpense("tok-1", e); Api.editExpense("tok-1", e.copy(amount = 4800))
            refreshModel(m)
            assertEquals(listOf(2400L), m.data!!.sales.map { it.amount })
            assertEquals(listOf(4800L), m.data!!.expenses.map { it.amount })
            Api.deleteSale("tok-1", s); Api.deleteExpense("tok-1", e)
            refreshModel(m)
            assertEquals(0, m.data!!.sales.size + m.data!!.expenses.size)
        }
    }

    @Test fun dashboardCountsOnlyIncomeWebOrdersAndFollowsTheSetting() {
        val m = linkedModel(Snapshot("S", listOf(sale("a", t, 1000), sale("w1", t, 500, "wc-completed", true),
            sale("w2", t + 86_400_000, 700, "wc-cancelled", true)),
            listOf(Expense("e", t, "Internet", "", 300, "Cash")), emptyList(), 0))
        val ym = YearMonth.of(2026, 12)
        val s = Hisaab.summary(m.data!!, ym)
        // Only the manual 1000 and the completed web 500 count. That gives revenue 1500, expenses
        // 300 and two sales, and net is 1500 minus cost 800 minus 300, which is 400.
        assertEquals(listOf(1500L, 800L, 300L, 2L, 400L), listOf(s.revenue, s.cost, s.expenses, s.count.toLong(), s.net))
        assertEquals(1500L, Hisaab.daily(m.data!!, ym)[9])
        m.setWebIncome("cancelled", true)
        // Counting cancelled web orders adds w2's 700, giving 2200, and puts 700 on 11 Dec at
        // index 10 of daily.
        assertEquals(2200L, Hisaab.summary(m.data!!, ym).revenue)
        assertEquals(700L, Hisaab.daily(m.data!!, ym)[10])
        m.setWebIncome("cancelled", false)
        assertEquals(1500L, Hisaab.summary(m.data!!, ym).revenue)
    }

    @Test fun customersGroupByPhoneAndSearchByNameOrDigits() {
        val d = Snapshot("S", listOf(sale("a", t).copy(phone = "+92 300 1234567"), sale("b", t + 1), sale("c", t).copy(phone = "0333", name = "Sara")),
            emptyList(), emptyList(), 0)
        val all = Hisaab.customers(d)
        assertEquals(listOf(2, 1), all.map { it.orders }.sortedDescending())
        assertEquals(listOf("Sara"), Hisaab.searchCustomers(all, "sar").map { it.name })
        assertEquals(listOf("Ali"), Hisaab.searchCustomers(all, "1234").map { it.name })
        // "sar" matches Sara by name and "1234" matches Ali by phone digits, but "12" must match
        // nobody.
        assertEquals(emptyList(), Hisaab.searchCustomers(all, "12"))
        // The phone's leading 0 becomes 92 with the dash dropped, and the text is percent-encoded,
        // with space as %20 and ! as %21.
        assertEquals("https://wa.me/923001234567?text=Hello%20Ali%21", ExtrasMath.waUrl("0300-1234567", "Hello Ali!"))
    }

    @Test fun renewalsListEndsSoonOrLatelyAndTheMessageFollowsTheLanguage() {
        val now = t
        val d = Snapshot("S", listOf(sale("soon", t).copy(endDate = now + 3 * 86_400_000L), sale("far", t).copy(endDate = now + 20 * 86_400_000L),
            sale("lately", t).copy(endDate = now - 10 * 86_400_000L), sale("once", t)), emptyList(), emptyList(), 0)
        // Of end dates 3 days ahead, 20 days ahead, 10 days past and none, only the 10-days-past
        // and 3-days-ahead sales are listed, the past one first.
        assertEquals(listOf("lately", "soon"), Hisaab.renewals(d, now).map { it.id })
        val ur = Hisaab.renewalUrl("03001234567", "Ali", "Netflix", "13 Dec 2026", "Shop", true)
        assertTrue(ur.startsWith("https://wa.me/923001234567?text=Assalam%20o%20Alaikum%20Ali"))
        // With the Urdu flag on, the message opens with Assalam o Alaikum and the name. With it
        // off and no name, it opens with Hello!
        assertTrue(Hisaab.renewalUrl("03001234567", "", "Netflix", "13 Dec", "Shop", false).contains("Hello%21%20Your"))
    }

    @Test fun productsReadStockAndLowMarkFromPull() {
        FakeSellerApi(org.json.JSONObject().put("products", org.json.JSONArray()
            .put(org.json.JSONObject().put("name", "A").put("price", "100").put("stock", 1))
            .put(org.json.JSONObject().put("name", "B").put("price", "200")))
            .put("web_products", org.json.JSONArray().put(org.json.JSONObject().put("name", "W")))).use {
            val p = Api.pull("tok-1").products
            // A missing stock reads as -1, every product gets a low mark of 2, and only the
            // web_products entry, listed last, is marked fromWebsite.
            assertEquals(listOf(1 to 2, -1 to 2, -1 to 2), p.map { it.stock to it.lowAt })
            assertEquals(listOf(false, false, true), p.map { it.fromWebsite })
        }
    }
}
