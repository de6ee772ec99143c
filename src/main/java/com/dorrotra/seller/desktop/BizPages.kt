/*
 * Shows three business pages: an editor for the expense category list, a monthly staff salary and
 * advance tracker, and a daily closing table per wallet. Each page reads its data from JSON arrays
 * and objects in the snapshot's extras rest object. Changes are written back by copying that
 * object, replacing a whole array, and passing the new ExtrasData to the saver from
 * rememberExtrasSaver. Staff payments are also recorded as expenses through the model in a
 * coroutine. The closing page compares the expected balance of each wallet up to the chosen day
 * with the counted amounts stored for that day.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the object entries of the array under k, skipping any entry that is not an object; gives
 * an empty list when the key is missing or is not an array.
 */
private fun JSONObject.objs(k: String): List<JSONObject> =
    optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

private fun ExtrasData.withRest(change: (JSONObject) -> Unit): ExtrasData {
    // Re-parsing rest from its string gives a separate JSONObject, so change never mutates the
    // JSON held by the current snapshot; only the returned copy carries the edit.
    val r = JSONObject(rest.toString()); change(r); return copy(rest = r)
}

// ─── Custom expense categories ─────────────────────────────────────────────

/** The stored categories, or the defaults when none are stored, always ending with "Other". */
fun bizCats(data: Snapshot): List<String> {
    // Each entry is trimmed and blanks are dropped, so ["  Rent ", "", "Other"] becomes ["Rent",
    // "Other"].
    val raw = data.extras.rest.optJSONArray("biz_cats")?.let { a ->
        (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
    } ?: emptyList()
    // The defaults are used only when nothing usable is stored; a stored list holding just "Other"
    // is not empty, so it stays as ["Other"] and the defaults do not return.
    val base = raw.ifEmpty { Hisaab.EXPENSE_CATS }
    // Moves "Other" to the end and removes exact (case-sensitive) repeats, e.g. ["Other", "Rent",
    // "Rent"] becomes ["Rent", "Other"].
    return (base.filter { it != "Other" } + "Other").distinct()
}

/**
 * Applies the same "Other last, no repeats" rule as bizCats before writing, and replaces the whole
 * biz_cats array.
 */
private fun putCats(save: (ExtrasData) -> Unit, data: Snapshot, list: List<String>) {
    save(data.extras.withRest {
        it.put("biz_cats", JSONArray((list.filter { c -> c != "Other" } + "Other").distinct()))
    })
}

@Composable
fun BizCatsEditor(data: Snapshot, model: AppModel) {
    // save persists an edited ExtrasData; msg is its status text, shown below as a green hint.
    val (save, msg) = rememberExtrasSaver(data, model)
    // Text of the new-category field, cut to 40 characters on each edit.
    var n by remember { mutableStateOf("") }
    val cats = bizCats(data)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("Your categories (✕ removes from list)", "Aap ki qismein (✕ list se hatata hai)"), fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // "Other" gets no chip, so it cannot be removed; removing every other chip leaves the
            // stored list as just ["Other"].
            cats.filter { it != "Other" }.forEach { c ->
                Chip("✕ $c", false) { putCats(save, data, cats - c) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Field(n, { n = it.take(40) }, tr("New category", "Nayi qism"), Modifier.width(220.dp), ph = tr("Electricity", "Bijli"))
            GhostButton("+ ${tr("Add", "Jorein")}") {
                val v = n.trim()
                // The duplicate check ignores case, so "rent" is rejected when "Rent" exists; the
                // field is cleared whether or not anything was added.
                if (v.isNotEmpty() && cats.none { it.equals(v, true) }) putCats(save, data, cats + v)
                n = ""
            }
        }
        if (msg.isNotBlank()) Hint(msg, okGreen)
    }
}

// ─── Staff salary (advance + salary slip) ──────────────────────────────────

private fun staffPaidFor(pays: List<JSONObject>, month: String, id: String) =
    pays.filter { it.optString("s") == id && it.optString("m") == month }

@Composable
fun StaffPage(data: Snapshot, model: AppModel) {
    val (save, msg) = rememberExtrasSaver(data, model)
    val scope = rememberCoroutineScope()
    // Month key in year-month form in Hisaab.zone; payments are tagged with it, so each new month
    // starts with nothing paid.
    val month = YearMonth.now(Hisaab.zone).toString()
    // Workers whose "on" flag is false are hidden; a worker with no flag counts as active.
    val staff = data.extras.rest.objs("staff").filter { it.optBoolean("on", true) }
    val pays = data.extras.rest.objs("staff_pay")

    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var salary by remember { mutableStateOf("") }
    // Typed amount per worker id, so each worker card keeps its own amount field.
    var amount by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var err by remember { mutableStateOf("") }
    val fail = tr("Could not save. Check the internet.", "Save nahi hua. Internet check karein.")

    PageScaffold(
        tr("Staff salary", "Staff ki tankhwah"),
        tr("Salary, advance and what is left · $month", "Tankhwah, advance aur baqi · $month"),
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (msg.isNotBlank()) Hint(msg, okGreen)
            if (err.isNotBlank()) Hint(err, warnRed)

            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Add worker", "Mulazim jorein"))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(name, { name = it }, tr("Name", "Naam"), Modifier.weight(1f))
                    Field(phone, { phone = it }, "WhatsApp", Modifier.width(180.dp))
                    // Only digits are kept, at most 9, so toLongOrNull always fits; an empty
                    // salary is stored as 0.
                    Field(salary, { salary = it.filter { c -> c.isDigit() }.take(9) }, tr("Monthly salary", "Mahana tankhwah"),
                        Modifier.width(180.dp), true, "Rs")
                    GoldButton(tr("Add", "Jorein"), enabled = name.isNotBlank()) {
                        val w = JSONObject()
                            .put("id", "w" + System.currentTimeMillis())
                            .put("n", name.trim()).put("ph", phone.trim())
                            .put("sal", salary.toLongOrNull() ?: 0L).put("on", true)
                        // Appends the new worker to the existing staff array in the copied rest
                        // object.
                        save(data.extras.withRest { it.put("staff", JSONArray(it.objs("staff") + w)) })
                        name = ""; phone = ""; salary = ""
                    }
                }
            }

            if (staff.isEmpty()) Hint(tr("No workers yet.", "Abhi koi mulazim nahi."))

            staff.forEach { w ->
                val id = w.optString("id")
                val sal = w.optLong("sal")
                val mine = staffPaidFor(pays, month, id)
                // Advance counts only "advance" records, while salPaid adds every record for the
                // month. Left is therefore the salary minus all of it: salary 20000, advance 5000,
                // and salary payment 10000 leave 5000.
                val advance = mine.filter { it.optString("k") == "advance" }.sumOf { it.optLong("a") }
                val salPaid = mine.sumOf { it.optLong("a") }
                val left = sal - salPaid

                FdsCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(w.optString("n"), fontWeight = FontWeight.Bold)
                            Hint(tr("Salary ", "Tankhwah ") + Hisaab.rs(sal) + " · advance " + Hisaab.rs(advance))
                        }
                        // Shown red while money is still owed; zero or an overpaid (negative)
                        // balance shows green.
                        Text(tr("Left ", "Baqi ") + Hisaab.rs(left),
                            color = if (left > 0) warnRed else okGreen, fontWeight = FontWeight.Black)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Field(amount[id] ?: "", { amount = amount + (id to it.filter { c -> c.isDigit() }.take(9)) },
                            tr("Amount", "Raqam"), Modifier.width(160.dp), true, "Rs")
                        listOf("advance" to tr("Give advance", "Advance dein"),
                            "salary" to tr("Pay salary", "Tankhwah dein")).forEach { (k, label) ->
                            GhostButton(label, if (k == "advance") gold else okGreen) {
                                // A blank or zero amount does nothing and leaves the field as it
                                // is.
                                val a = amount[id]?.toLongOrNull() ?: 0L
                                if (a <= 0) return@GhostButton
                                val now = System.currentTimeMillis()
                                val pid = Hisaab.newId()
                                // Payment record fields: s is the worker id, t the time in millis,
                                // a the amount, k the kind, m the month key, and pw is always
                                // "Cash".
                                val p = JSONObject().put("id", pid).put("s", id).put("t", now).put("a", a)
                                    .put("k", k).put("m", month).put("note", "").put("pw", "Cash")
                                // The payment is saved to extras first. The matching expense,
                                // whose id "stf-" plus the payment id ties it to this record, is
                                // added separately below, so a failed expense does not undo the
                                // payment.
                                save(data.extras.withRest { it.put("staff_pay", JSONArray(it.objs("staff_pay") + p)) })
                                // and make it appear in expenses too
                                val exp = Expense(
                                    "stf-$pid", now, "Staff",
                                    (if (k == "advance") "Advance: " else "Tankhwah: ") + w.optString("n"),
                                    a, "Cash", true,
                                )
                                scope.launch {
                                    // A thrown error sets err to the failure text; a success
                                    // clears any earlier error.
                                    err = runCatching { model.addExpense(exp) }.fold({ "" }, { fail })
                                }
                                // Clears only this worker's amount, straight away, without waiting
                                // for the expense coroutine.
                                amount = amount - id
                            }
                        }
                    }
                    // Lists this month's payments for the worker, newest first.
                    mine.sortedByDescending { it.optLong("t") }.forEach { p ->
                        val d = dayText(p.optLong("t"))
                        val k = if (p.optString("k") == "advance") "Advance" else tr("Salary", "Tankhwah")
                        Hint("$d · $k · ${Hisaab.rs(p.optLong("a"))}")
                    }
                    val ph = w.optString("ph")
                    if (ph.isNotBlank()) {
                        GhostButton(tr("Send slip on WhatsApp", "WhatsApp par slip bhejein"), okGreen) {
                            val nm = w.optString("n")
                            // The slip is signed with the shop name, or "FDS" when no shop name is
                            // set.
                            val who = model.saved.shop.ifBlank { "FDS" }
                            val text = "$nm – $month\nTankhwah: ${Hisaab.rs(sal)}\nAdvance: ${Hisaab.rs(advance)}" +
                                "\nBaqi: ${Hisaab.rs(left)}\n– $who"
                            // The stored phone is passed as it is to ExtrasMath.waAppUrl together
                            // with the slip text, and the result is opened.
                            openUrl(ExtrasMath.waAppUrl(w.optString("ph"), text))
                        }
                    }
                }
            }
        }
    }
}

// ─── Daily closing ─────────────────────────────────────────────────────────

@Composable
fun ClosingPage(data: Snapshot, model: AppModel) {
    // Chosen day, starting at today in Hisaab.zone.
    var day by remember { mutableStateOf(LocalDate.now(Hisaab.zone)) }
    // The day spans [from, to) in epoch millis; using the next day's start covers days that are
    // not 24 hours long.
    val from = day.atStartOfDay(Hisaab.zone).toInstant().toEpochMilli()
    val to = day.plusDays(1).atStartOfDay(Hisaab.zone).toInstant().toEpochMilli()
    // Website sales are left out of every total on this page.
    val sales = data.sales.filter { !it.fromWebsite }
    // Opening balances keyed by wallet name; a missing object or key counts as 0.
    val opening = data.extras.rest.optJSONObject("opening")
    // Wallets are the known pay methods plus any method seen in sales or expenses, with blanks
    // removed and first-seen order kept.
    val used = (Hisaab.PAY_METHODS + sales.map { it.pay } + data.expenses.map { it.paidWith })
        .filter { it.isNotBlank() }.distinct()
    // The stored closing for the chosen day, matched by its ISO date string under "d".
    val row = data.extras.rest.objs("closings").firstOrNull { it.optString("d") == day.toString() }

    PageScaffold(tr("Daily closing", "Rozana closing"),
        tr("What came in and went out in each wallet", "Har wallet mein kitna aaya aur gaya")) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            DayPicker(day) { day = it }
            FdsCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(tr("Wallet", "Wallet"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(tr("In", "Aaya"), modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
                    Text(tr("Out", "Gaya"), modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
                    Text(tr("Should be", "Hona chahiye"), modifier = Modifier.width(140.dp), fontWeight = FontWeight.Bold)
                    Text(tr("Counted", "Gina"), modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
                used.forEach { w ->
                    val inn = sales.filter { it.time in from until to && it.pay == w }.sumOf { it.amount }
                    val out = data.expenses.filter { it.time in from until to && it.paidWith == w }.sumOf { it.amount }
                    val open = opening?.optLong(w) ?: 0L
                    // The expected balance is cumulative up to the end of the day: opening 1000,
                    // sales up to then 5000, and expenses 2000 give 4000.
                    val prevIn = sales.filter { it.time < to && it.pay == w }.sumOf { it.amount }
                    val prevOut = data.expenses.filter { it.time < to && it.paidWith == w }.sumOf { it.amount }
                    val should = open + prevIn - prevOut
                    // Null when there is no closing row or the wallet has no counted entry, so
                    // "not counted" differs from a counted 0.
                    val counted = row?.optJSONObject("c")?.takeIf { it.has(w) }?.optLong(w)
                    // Wallets with no activity, no balance and no count are skipped.
                    if (inn == 0L && out == 0L && should == 0L && counted == null) return@forEach
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(w, modifier = Modifier.weight(1f))
                        Text("+" + Hisaab.rs(inn), modifier = Modifier.width(120.dp), color = okGreen)
                        Text("-" + Hisaab.rs(out), modifier = Modifier.width(120.dp), color = warnRed)
                        Text(Hisaab.rs(should), modifier = Modifier.width(140.dp), color = gold, fontWeight = FontWeight.Bold)
                        // A ⚠ in red marks a counted amount that differs from the expected
                        // balance; a dash means nothing was counted.
                        Text(if (counted != null) Hisaab.rs(counted) + if (counted != should) " ⚠" else " ✓" else "—",
                            modifier = Modifier.width(120.dp),
                            color = if (counted != null && counted != should) warnRed else textMain)
                    }
                }
            }
            Hint(tr(
                "\"Should be\" = money at start + all own sales − all expenses. The counted cash is written on the phone (Business → Closing).",
                "\"Hona chahiye\" = shuru ka paisa + apni saari sales − saare kharche. Gina hua paisa phone par likha jata hai (Business → Closing).",
            ))
            Text(tr(
                "Website orders are not counted here (they are paid on the website).",
                "Website ke orders yahan nahi gine jate (woh website par pay hote hain).",
            ), color = muted, fontSize = 12.sp)
        }
    }
}
