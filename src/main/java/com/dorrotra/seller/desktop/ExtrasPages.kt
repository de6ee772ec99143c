/*
 * Builds three pages whose data is kept in data.extras: the khata of money to receive and to give,
 * monthly reminders, and rotating committees. Each page reads its list from the Snapshot, builds a
 * full replacement list with copy, map or filterNot, and writes it through the save function from
 * rememberExtrasSaver. The saver's message is shown in green. Typed fields are cleared at once on
 * click, without waiting for the save. The reminder Paid action first writes a spending entry
 * through markBudgetEntryPaid and adds it to model.data, and only then marks the reminder paid for
 * the current month.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─── Khata ─────────────────────────────────────────────────────────────────

@Composable
fun KhataPage(data: Snapshot, model: AppModel) {
    // save takes a whole new extras object; msg is the saver's status text.
    val (save, msg) = rememberExtrasSaver(data, model)
    val list = data.extras.khata
    // The current language flag is passed to khataText, which builds the WhatsApp message.
    val urdu = LocalUrdu.current
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Only the two values "lena" and "dena" are used, and the totals, labels and colors all test
    // for them by exact string.
    var kind by remember { mutableStateOf("lena") }
    // Replaces the whole khata list inside a copy of the extras.
    fun put(next: List<KhataEntry>) = save(data.extras.copy(khata = next))

    PageScaffold(tr("Khata", "Khata"), tr("Money to receive and to give", "Lena aur dena")) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FdsCard(Modifier.weight(1f)) {
                    Hint(tr("To receive", "Lena hai"))
                    // Sums pending "lena" entries only. With one entry of 500 pending and one of
                    // 300 received, the total shows 500.
                    Text(Hisaab.rs(list.filter { it.pending && it.kind == "lena" }.sumOf { it.amount }), color = okGreen, fontSize = 22.sp, fontWeight = FontWeight.Black)
                }
                FdsCard(Modifier.weight(1f)) {
                    Hint(tr("To give", "Dena hai"))
                    Text(Hisaab.rs(list.filter { it.pending && it.kind == "dena" }.sumOf { it.amount }), color = warnRed, fontSize = 22.sp, fontWeight = FontWeight.Black)
                }
            }
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("New entry", "Nayi entry"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Chip(tr("I will receive", "Lena hai"), kind == "lena") { kind = "lena" }
                    Chip(tr("I have to give", "Dena hai"), kind == "dena") { kind = "dena" }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field(name, { name = it.take(60) }, tr("Name", "Naam"), Modifier.weight(1f))
                    Field(phone, { phone = it.take(20) }, "WhatsApp", Modifier.width(180.dp))
                    Field(amount, { amount = it.filter { c -> c.isDigit() }.take(9) }, tr("Amount", "Raqam"), Modifier.width(150.dp), true, "Rs")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(note, { note = it.take(100) }, tr("Note", "Tafseel"), Modifier.weight(1f))
                    GoldButton(tr("Save", "Save karein"), enabled = name.isNotBlank() && (amount.toLongOrNull() ?: 0L) > 0) {
                        // New entries go to the front, so the list shows the newest first. toLong
                        // is safe because Save needs a positive amount of at most nine digits.
                        put(listOf(KhataEntry(Hisaab.newId(), System.currentTimeMillis(), name.trim(), phone.trim(), amount.toLong(), kind, note.trim())) + list)
                        // Fields are cleared right after save is called, whatever its outcome.
                        name = ""; phone = ""; amount = ""; note = ""
                    }
                }
                if (msg.isNotBlank()) Hint(msg, okGreen)
            }
            list.forEach { k ->
                FdsCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(k.name, fontWeight = FontWeight.Bold)
                            // Blank parts are dropped before joining. A settled entry also shows
                            // the day it was received, taken from doneAt.
                            Hint(listOf(dayText(k.time), k.phone, k.note).filter { it.isNotBlank() }.joinToString(" · ") +
                                if (!k.pending) " · ✓ " + tr("received ", "mil gaya ") + dayText(k.doneAt) else "")
                        }
                        // Settled entries are muted; pending ones are red when money is to be
                        // given and green when it is to be received.
                        Text((if (k.kind == "dena") tr("Give ", "Dena ") else tr("Get ", "Lena ")) + Hisaab.rs(k.amount),
                            color = if (!k.pending) muted else if (k.kind == "dena") warnRed else okGreen, fontWeight = FontWeight.Black)
                        if (k.pending) {
                            // The WhatsApp button needs a phone number, and the shop name falls
                            // back to "FDS" in the message.
                            if (k.phone.isNotBlank()) GhostButton("WhatsApp", okGreen) {
                                openUrl(ExtrasMath.waUrl(k.phone, ExtrasMath.khataText(k, model.saved.shop.ifBlank { "FDS" }, urdu)))
                            }
                            GhostButton(tr("Received", "Mil gaya"), gold) {
                                // Marks only this entry, matched by id, as received, with the
                                // current time as doneAt. Only pending entries show this button.
                                put(list.map { if (it.id == k.id) it.copy(status = "received", doneAt = System.currentTimeMillis()) else it })
                            }
                        }
                        GhostButton("✕", warnRed) { put(list.filterNot { it.id == k.id }) }
                    }
                }
            }
        }
    }
}

// ─── Reminders ─────────────────────────────────────────────────────────────

@Composable
fun RemindersPage(data: Snapshot, model: AppModel) {
    val (save, msg) = rememberExtrasSaver(data, model)
    val scope = rememberCoroutineScope()
    val list = data.extras.reminders
    // Read once per composition and used both for the due check and for the current month key.
    val now = System.currentTimeMillis()
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var day by remember { mutableStateOf("1") }
    var cat by remember { mutableStateOf("Bills") }
    // Holds the text for a failed Paid action, separate from the saver's own message.
    var err by remember { mutableStateOf("") }
    val fail = tr("Could not save. Check the internet.", "Save nahi hua. Internet check karein.")
    fun put(next: List<Reminder>) = save(data.extras.copy(reminders = next))

    PageScaffold(tr("Reminders", "Yaad-dihani"), tr("Monthly bills and payments", "Mahana bill aur adaigiyan")) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("New reminder", "Nayi yaad-dihani"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field(title, { title = it.take(60) }, tr("Title", "Unwaan"), Modifier.weight(1f), ph = tr("Electricity bill", "Bijli ka bill"))
                    Field(amount, { amount = it.filter { c -> c.isDigit() }.take(9) }, tr("Amount", "Raqam"), Modifier.width(150.dp), true, "Rs")
                    Field(day, { day = it.filter { c -> c.isDigit() }.take(2) }, tr("Day (1–31)", "Din (1–31)"), Modifier.width(130.dp), true)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Budget.spendCats(data.budgetPlan).forEach { Chip(it, cat == it) { cat = it } }
                }
                // An empty field gives 0, and values such as 0 or 45 fall outside 1..31; either
                // way Add stays disabled.
                val d = day.toIntOrNull() ?: 0
                GoldButton(tr("Add", "Jorein"), enabled = title.isNotBlank() && d in 1..31) {
                    // An empty amount saves as 0. The new reminder goes to the end of the list,
                    // and the category stays selected for the next one.
                    put(list + Reminder(Hisaab.newId(), title.trim(), amount.toLongOrNull() ?: 0L, d, cat))
                    title = ""; amount = ""; day = "1"
                }
                if (msg.isNotBlank()) Hint(msg, okGreen)
                if (err.isNotBlank()) Hint(err, warnRed)
            }
            // Display order comes from ReminderDayComparator, while the stored list keeps its own
            // order for saving.
            list.sortedWith(ReminderDayComparator()).forEach { r ->
                val due = ExtrasMath.reminderDue(r, now)
                // A due reminder sets the card's second argument, and its title turns red with a
                // due tag.
                FdsCard(Modifier.fillMaxWidth(), due) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${r.day}", Modifier.width(36.dp), color = gold, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        Column(Modifier.weight(1f)) {
                            Text(r.title + if (due) "  · " + tr("due", "waqt aa gaya") else "", fontWeight = FontWeight.Bold, color = if (due) warnRed else textMain)
                            // A blank category is shown as "Other". The paid tag appears only when
                            // doneMonth equals the month key of now.
                            Hint(Hisaab.rs(r.amount) + " · " + r.category.ifBlank { "Other" } +
                                if (r.doneMonth == ExtrasMath.monthKey(now)) " · ✓ " + tr("paid this month", "is mahine ada") else "")
                        }
                        // Flips on for this reminder only, matched by id.
                        Chip(if (r.on) "ON" else "OFF", r.on) { put(list.map { if (it.id == r.id) it.copy(on = !r.on) else it }) }
                        // Paid is offered only while the reminder is due.
                        if (due) GhostButton(tr("Paid", "Ada kar diya"), okGreen) {
                            // The spending entry uses the reminder's title as its note and falls
                            // back to "Other" for a blank category.
                            val e = BudgetEntry(Hisaab.newId(), now, Budget.OUT, r.category.ifBlank { "Other" }, r.title, r.amount, true)
                            scope.launch {
                                // The server write runs first. Only after it succeeds is the entry
                                // prepended to model.data and the reminder's doneMonth set to this
                                // month, and success clears err. Any exception leaves both
                                // untouched and shows fail.
                                err = try {
                                    withContext(Dispatchers.IO) { markBudgetEntryPaid(model, e) }
                                    val cur = model.data ?: data
                                    model.data = cur.copy(budget = listOf(e) + cur.budget)
                                    put(list.map { if (it.id == r.id) it.copy(doneMonth = ExtrasMath.monthKey(now)) else it })
                                    ""
                                } catch (x: Exception) { fail }
                            }
                        }
                        GhostButton("✕", warnRed) { put(list.filterNot { it.id == r.id }) }
                    }
                }
            }
        }
    }
}

// ─── Committee ─────────────────────────────────────────────────────────────

@Composable
fun CommitteePage(data: Snapshot, model: AppModel) {
    val (save, msg) = rememberExtrasSaver(data, model)
    val list = data.extras.committees
    // Starts at the current month. mk is its "yyyy-MM" text, used both as the label and inside
    // payment keys.
    var month by remember { mutableStateOf(YearMonth.now(Hisaab.zone)) }
    val mk = month.toString()
    var name by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Seeded once with the month shown at first composition. Moving the arrows does not change it,
    // and Add does not clear it.
    var start by remember { mutableStateOf(mk) }
    // Replaces the committee with the same id and keeps all the others.
    fun put(c: Committee) = save(data.extras.copy(committees = list.map { if (it.id == c.id) c else it }))

    PageScaffold(tr("Committee", "Committee"), tr("Rotating savings: one member takes the pot each month", "Har mahine aik member poori committee leta hai")) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("New committee", "Nayi committee"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(name, { name = it.take(60) }, tr("Name", "Naam"), Modifier.weight(1f))
                    Field(amount, { amount = it.filter { c -> c.isDigit() }.take(9) }, tr("Each month", "Har mahine"), Modifier.width(150.dp), true, "Rs")
                    Field(start, { start = it.take(7) }, tr("First month", "Pehla mahina"), Modifier.width(150.dp), ph = "yyyy-MM")
                    // Add needs a name, a positive amount and a start made of four digits, a dash
                    // and two digits.
                    GoldButton(tr("Add", "Jorein"), enabled = name.isNotBlank() && (amount.toLongOrNull() ?: 0L) > 0 && start.matches(Regex("\\d{4}-\\d{2}"))) {
                        // New committees go at the end of the list with no members.
                        save(data.extras.copy(committees = list + Committee(Hisaab.newId(), name.trim(), amount.toLong(), start)))
                        name = ""; amount = ""
                    }
                }
                if (msg.isNotBlank()) Hint(msg, okGreen)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                GhostButton("◀") { month = month.minusMonths(1) }
                Text(mk, fontWeight = FontWeight.Black, fontSize = 18.sp)
                GhostButton("▶") { month = month.plusMonths(1) }
            }
            list.forEach { c ->
                key(c.id) {
                    // Remembered inside key(c.id), so each committee keeps its own member fields
                    // even when other committees are added or removed.
                    var mName by remember { mutableStateOf("") }
                    var mPhone by remember { mutableStateOf("") }
                    FdsCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(c.name, fontWeight = FontWeight.Bold)
                                Hint(Hisaab.rs(c.amount) + tr(" each · from ", " har aik · shuru ") + c.start + " · " + tr("pot ", "kul ") + Hisaab.rs(c.pot))
                            }
                            // Shows "—" when turnOf gives no member for the shown month.
                            Text(tr("Receiver: ", "Lene wala: ") + (c.turnOf(mk)?.name ?: "—"), color = gold, fontWeight = FontWeight.Black)
                            GhostButton("✕", warnRed) { save(data.extras.copy(committees = list.filterNot { it.id == c.id })) }
                        }
                        // Members are numbered from 1 in list order.
                        c.members.forEachIndexed { i, mb ->
                            val paid = c.hasPaid(mk, mb.id)
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("${i + 1}. " + mb.name, Modifier.weight(1f))
                                Hint(mb.phone)
                                Chip(if (paid) "✓ " + tr("Paid", "Ada") else tr("Not paid", "Baqi"), paid) {
                                    // A payment is stored as the month key joined to the member id
                                    // with "|", so each member has one paid flag per month. A
                                    // click removes the key if it is present and adds it
                                    // otherwise.
                                    val k = "$mk|${mb.id}"
                                    put(c.copy(paid = if (paid) c.paid - k else c.paid + k))
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Field(mName, { mName = it.take(60) }, tr("Member name", "Member ka naam"), Modifier.weight(1f))
                            Field(mPhone, { mPhone = it.take(20) }, "WhatsApp", Modifier.width(180.dp))
                            GhostButton("+ " + tr("Member", "Member")) {
                                // A blank name adds nothing, and both fields clear either way.
                                if (mName.isNotBlank()) put(c.copy(members = c.members + CMember(Hisaab.newId(), mName.trim(), mPhone.trim())))
                                mName = ""; mPhone = ""
                            }
                        }
                    }
                }
            }
        }
    }
}
