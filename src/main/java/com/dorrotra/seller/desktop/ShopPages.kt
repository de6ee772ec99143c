/*
 * Five read-only and editing pages over a Snapshot: dashboard, sales, customers, renewals and
 * products. Totals, month lists, customer grouping and renewal selection come from Hisaab, and the
 * pages only lay those results out in cards. The sales page keeps its form in remembered state and
 * launches saves in the page's coroutine scope. Each SaleRow deletes in its own scope but writes
 * failures into the page's shared error holder, so errors from the form and from any row show
 * under the form. The dashboard animates its stat values toward their targets.
 */
package com.dorrotra.seller.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Locale.ENGLISH keeps the month abbreviations in English whatever the system locale, followed by
 * the four-digit year.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)

/**
 * This setter lets a caller that holds only the error holder set its text.
 */
fun setSaleError(err: MutableState<String>, msg: String) { err.value = msg }

// ─── Dashboard ─────────────────────────────────────────────────────────────

@Composable
private fun StatCard(label: String, value: Long, color: Color, modifier: Modifier, money: Boolean = true) {
    // target starts at 0, so a card first animates up from zero. The effect is keyed on value, so
    // it runs again, and retargets the animation, whenever the value changes.
    val target = remember { mutableStateOf(0f) }
    LaunchedEffect(value) { statCardTargetUpdate(target, value) }
    // The shown number moves toward the target over 700 ms and is truncated to a whole number for
    // display.
    val shown by animateFloatAsState(target.value, tween(700))
    FdsCard(modifier) {
        Hint(label)
        Text(if (money) Hisaab.rs(shown.toLong()) else shown.toLong().toString(), color = color, fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Draws a horizontal bar chart. Each bar's width is proportional to the largest value in rows.
 */
@Composable
private fun Bars(title: String, rows: List<Pair<String, Long>>, color: Color, modifier: Modifier) {
    // The divisor is the largest value but at least 1, and 1 for an empty list, so the width
    // division never divides by zero.
    val top = rows.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
    FdsCard(modifier) {
        CardTitle(title)
        if (rows.isEmpty()) Hint(tr("Nothing this month.", "Is mahine kuch nahi."))
        // Only the first 8 rows are drawn, in the order given.
        rows.take(8).forEach { (k, v) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(k, Modifier.width(150.dp), fontSize = 13.sp, maxLines = 1)
                Box(Modifier.weight(1f).height(10.dp)) {
                    // Example: top 5000 and v 1250 give a quarter width. The clamp keeps zero or
                    // negative values at a 2% sliver and caps the width at full.
                    Box(Modifier.fillMaxWidth((v.toFloat() / top).coerceIn(0.02f, 1f)).fillMaxHeight().background(color))
                }
                Text(Hisaab.rs(v), Modifier.width(110.dp).padding(start = 8.dp), fontSize = 13.sp)
            }
        }
    }
}

/**
 * The selected month starts at the current month in Hisaab.zone. The summary and daily series are
 * recomputed from the snapshot for that month on each recomposition.
 */
@Composable
fun DashboardPage(data: Snapshot) {
    val months = Hisaab.months(data, System.currentTimeMillis())
    var m by remember { mutableStateOf(YearMonth.now(Hisaab.zone)) }
    val sum = Hisaab.summary(data, m)
    val daily = Hisaab.daily(data, m)
    PageScaffold(tr("Dashboard", "Dashboard"), m.format(monthFmt) + " · " + data.shop) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the last 12 months get chips. If the selected month is not among them, no
                // chip is highlighted.
                months.takeLast(12).forEach { Chip(it.format(monthFmt), it == m) { m = it } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val w = Modifier.weight(1f)
                StatCard(tr("Revenue", "Aamdani"), sum.revenue, gold, w)
                StatCard(tr("Cost", "Laagat"), sum.cost, textMain, w)
                StatCard(tr("Expenses", "Kharche"), sum.expenses, warnRed, w)
                // A net profit of zero or more is shown green, and a negative one red.
                StatCard(tr("Net profit", "Khalis munafa"), sum.net, if (sum.net >= 0) okGreen else warnRed, w)
                StatCard(tr("Sales", "Sales"), sum.count.toLong(), textMain, w, money = false)
            }
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Daily revenue", "Rozana aamdani"))
                // The tallest day sets the scale, with a floor of 1 so that an all-zero month does
                // not divide by zero.
                val top = daily.maxOrNull()?.coerceAtLeast(1) ?: 1
                Row(Modifier.fillMaxWidth().height(140.dp), verticalAlignment = Alignment.Bottom) {
                    // Each day gets an equal-width column. Example: with a top of 8000, a day of
                    // 2000 fills a quarter of the 140 dp height. Empty days keep a 1% stub drawn
                    // in panel2.
                    daily.forEach { v ->
                        Box(Modifier.weight(1f).padding(horizontal = 1.dp).fillMaxHeight((v.toFloat() / top).coerceIn(0.01f, 1f))
                            .background(if (v > 0) gold else panel2))
                    }
                }
                // The axis labels mark the first day and the last one, which is the size of the
                // daily list.
                Row(Modifier.fillMaxWidth()) { Hint("1"); Box(Modifier.weight(1f)); Hint(daily.size.toString()) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Bars(tr("Top products", "Sab se zyada bikne wale"), sum.byProduct, gold, Modifier.weight(1f))
                Bars(tr("Expenses by category", "Kharche qism ke hisaab se"), sum.byCat, warnRed, Modifier.weight(1f))
            }
        }
    }
}

// ─── Sales ─────────────────────────────────────────────────────────────────

@Composable
fun SalesPage(data: Snapshot, model: AppModel) {
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<Sale?>(null) }
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var product by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pay by remember { mutableStateOf(Hisaab.PAY_METHODS.first()) }
    var months by remember { mutableStateOf(0) }
    var day by remember { mutableStateOf(LocalDate.now(Hisaab.zone)) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val fail = tr("Could not save. Check the internet.", "Save nahi hua. Internet check karein.")
    // Resets every field to new-sale mode with today as the date. The payment method and the error
    // text are kept.
    fun clear() { editing = null; phone = ""; name = ""; product = ""; amount = ""; cost = ""; email = ""; months = 0; day = LocalDate.now(Hisaab.zone) }

    PageScaffold(tr("Sales", "Sales"), tr("Add, edit and delete sales · website orders", "Sale jorein, badlein, mitayein · website orders")) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FdsCard(Modifier.fillMaxWidth(), editing != null) {
                    CardTitle(if (editing != null) tr("Edit sale", "Sale badlein") else tr("New sale", "Nayi sale"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Field(phone, { phone = it.take(20) }, tr("Phone", "Phone"), Modifier.weight(1f))
                        Field(name, { name = it.take(60) }, tr("Name", "Naam"), Modifier.weight(1f))
                        Field(email, { email = it.take(80) }, "Email", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Field(product, { product = it.take(60) }, tr("Product", "Product"), Modifier.weight(1f))
                        // Amount and cost keep digits only, up to 9, so the toLongOrNull calls
                        // below fail only on empty text.
                        Field(amount, { amount = it.filter { c -> c.isDigit() }.take(9) }, tr("Amount", "Raqam"), Modifier.width(150.dp), true, "Rs")
                        Field(cost, { cost = it.filter { c -> c.isDigit() }.take(9) }, tr("Cost", "Laagat"), Modifier.width(150.dp), true, "Rs")
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Hint(tr("Paid with:", "Payment:"))
                        Hisaab.PAY_METHODS.forEach { Chip(it, pay == it) { pay = it } }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Hint(tr("Duration:", "Muddat:"))
                        // A duration of 0 stands for a one-time sale, and any other value is a
                        // number of months.
                        Hisaab.DURATIONS.forEach { n ->
                            Chip(if (n == 0) tr("One-time", "Aik dafa") else "$n " + tr("months", "mahine"), months == n) { months = n }
                        }
                    }
                    DayPicker(day) { day = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Empty input gives 0, which disables Save. Save is also disabled while a
                        // save is running.
                        val a = amount.toLongOrNull() ?: 0L
                        GoldButton(tr("Save", "Save karein"), enabled = a > 0 && !busy.value) {
                            val old = editing
                            // Hisaab.atDate receives the picked day together with the original
                            // timestamp for an edit, or the current time for a new sale.
                            val t = Hisaab.atDate(day, old?.time ?: System.currentTimeMillis())
                            // An edit keeps its id. endDate is 0 for a one-time sale, which
                            // SaleRow treats as "no end". pending is set true, which rows show as
                            // waiting for the phone.
                            val s = Sale(old?.id ?: Hisaab.newId(), t, phone.trim(), name.trim(), product.trim(), a,
                                cost.toLongOrNull() ?: 0L, pay, if (months > 0) Hisaab.addMonths(t, months) else 0L, months, email.trim(),
                                pending = true)
                            err.value = ""
                            busy.value = true
                            scope.launch {
                                // An edit resets busy here once saveSaleEdit returns. A new sale
                                // hands the busy holder to saveSale along with the clear callback.
                                if (old != null) {
                                    saveSaleEdit(model, { clear() }, fail, s, err)
                                    busy.value = false
                                } else saveSale(fail, model, data, s, err, busy) { clear() }
                            }
                        }
                        if (editing != null) GhostButton(tr("Cancel", "Chhorein")) { clear() }
                        // The error holder is shared with every SaleRow, so failed deletes also
                        // show here.
                        if (err.value.isNotEmpty()) Hint(err.value, warnRed)
                    }
                }
            }
            // Rows are keyed by position. Edit copies the sale into the form, and the date is
            // derived from its timestamp.
            items(data.sales) { s -> SaleRow(s, model, err) {
                editing = s; phone = s.phone; name = s.name; product = s.product; amount = s.amount.toString()
                cost = s.cost.toString(); email = s.email; pay = s.pay; months = s.months; day = Hisaab.date(s.time)
            } }
        }
    }
}

@Composable
private fun SaleRow(s: Sale, model: AppModel, err: MutableState<String>, onEdit: () -> Unit) {
    // Each row has its own scope, which is cancelled when the row leaves composition.
    val scope = rememberCoroutineScope()
    val fail = tr("Could not delete. Check the internet.", "Mitaya nahi ja saka. Internet check karein.")
    FdsCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                // Blank parts are dropped: name and phone give "name · phone", one of them alone
                // shows by itself, and "—" is shown when both are blank.
                Text(listOf(s.name, s.phone).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }, fontWeight = FontWeight.Bold)
                Hint(dayText(s.time) + " · " + s.product.ifBlank { "—" } +
                    (if (s.endDate > 0) " · " + tr("ends ", "khatam ") + dayText(s.endDate) else "") +
                    (if (s.pending) " · " + tr("waiting for the phone", "phone ka intezar") else ""))
            }
            // Website sales show their status as a chip that does nothing when tapped, and they
            // get no Edit or delete buttons.
            if (s.fromWebsite) {
                Chip("Web: " + s.webStatus, false) {}
                if (!s.countsAsIncome) Hint(tr("not counted", "shumar nahi"), warnRed)
            } else Hint(s.pay)
            // Amounts not counted as income are drawn muted rather than gold.
            Text(Hisaab.rs(s.amount), color = if (s.countsAsIncome) gold else muted, fontWeight = FontWeight.Black)
            if (!s.fromWebsite) {
                GhostButton(tr("Edit", "Badlein")) { onEdit() }
                // The delete starts at once, with no confirmation and an empty success callback.
                // Failures go to the shared error holder.
                GhostButton("✕", warnRed) { scope.launch { removeSale(model, {}, fail, s, err) } }
            }
        }
    }
}

// ─── Customers ─────────────────────────────────────────────────────────────

@Composable
fun CustomersPage(data: Snapshot) {
    // The customer list is rebuilt from the snapshot and then filtered by the query on each
    // recomposition.
    var q by remember { mutableStateOf("") }
    val all = Hisaab.customers(data)
    val list = Hisaab.searchCustomers(all, q)
    val hello = tr("Hello", "Assalam o Alaikum")
    // The subtitle counts all customers, not just those matching the search.
    PageScaffold(tr("Customers", "Customers"), tr("${all.size} buyers from your sales", "Aap ki sales se ${all.size} khareedar")) {
        Field(q, { q = it }, tr("Search name, email or phone", "Naam, email ya phone talash karein"), Modifier.width(360.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { c ->
                FdsCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            // When a customer has no name, the phone number is shown in its place.
                            Text(c.name.ifBlank { c.phone }, fontWeight = FontWeight.Bold)
                            Hint(listOf(c.phone, c.email).filter { it.isNotBlank() }.joinToString(" · ") +
                                " · " + tr("last: ", "aakhri: ") + c.lastProduct + " " + dayText(c.last) +
                                (if (c.lastEnd > 0) " · " + tr("ends ", "khatam ") + dayText(c.lastEnd) else ""))
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(Hisaab.rs(c.spent), color = gold, fontWeight = FontWeight.Black)
                            Hint("${c.orders} " + tr("orders", "orders"))
                        }
                        // The WhatsApp button appears only when a phone is known. The greeting is
                        // built as "<hello> <name>!" in the current language.
                        if (c.phone.isNotBlank()) GhostButton("WhatsApp", okGreen) { openUrl(ExtrasMath.waUrl(c.phone, "$hello ${c.name}!")) }
                    }
                }
            }
        }
    }
}

// ─── Renewals ──────────────────────────────────────────────────────────────

@Composable
fun RenewalsPage(data: Snapshot, model: AppModel) {
    // now is read once, so the list and every row's ended flag are judged against the same
    // instant.
    val now = System.currentTimeMillis()
    val list = Hisaab.renewals(data, now)
    val urdu = LocalUrdu.current
    PageScaffold(tr("Renewals", "Renewals"), tr("Ending in the next 7 days or ended in the last 30", "Agle 7 din mein khatam ya pichle 30 din mein khatam")) {
        if (list.isEmpty()) Hint(tr("No renewals due.", "Koi renewal baqi nahi."))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { s ->
                val ended = s.endDate < now
                FdsCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(s.name.ifBlank { s.phone }, fontWeight = FontWeight.Bold)
                            Hint(s.phone + " · " + s.product)
                        }
                        Text((if (ended) tr("Ended ", "Khatam hua ") else tr("Ends ", "Khatam hoga ")) + dayText(s.endDate),
                            color = if (ended) warnRed else gold, fontWeight = FontWeight.Bold)
                        if (s.phone.isNotBlank()) GhostButton(tr("Remind on WhatsApp", "WhatsApp par yaad dilayein"), okGreen) {
                            // The reminder uses the saved shop name, or "FDS" when that is blank,
                            // and follows the current UI language.
                            openUrl(Hisaab.renewalUrl(s.phone, s.name, s.product, dayText(s.endDate), model.saved.shop.ifBlank { "FDS" }, urdu))
                        }
                    }
                }
            }
        }
    }
}

// ─── Products ──────────────────────────────────────────────────────────────

@Composable
fun ProductsPage(data: Snapshot) {
    PageScaffold(tr("Products", "Products"), tr("${data.products.size} products", "${data.products.size} products")) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(data.products) { p ->
                val low = p.stock >= 0 && p.stock <= p.lowAt
                FdsCard(Modifier.fillMaxWidth(), low) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, fontWeight = FontWeight.Bold)
                            if (p.details.isNotBlank()) Hint(p.details)
                        }
                        if (p.fromWebsite) Chip("Web: " + tr("Website", "Website"), false) {}
                        if (p.stock >= 0) Text(tr("Stock ", "Stock ") + p.stock + if (low) " ⚠ " + tr("low", "kam") else "",
                            color = if (low) warnRed else okGreen, fontWeight = FontWeight.Bold)
                        // A numeric price is formatted as rupees, so "1500" goes through
                        // Hisaab.rs. Other text is shown as it is, and a blank price shows "—".
                        Text(p.price.toLongOrNull()?.let(Hisaab::rs) ?: p.price.ifBlank { "—" },
                            color = gold, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}
