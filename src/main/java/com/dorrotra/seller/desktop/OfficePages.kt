/*
 * Two pages: an expense form with its list, and a settings screen. The expense form keeps each
 * field in a MutableState holder. The holders go by reference to expensesPageClear, saveExpense
 * and deleteExpense, which run as coroutines in the page's scope, so those functions can reset the
 * form and report a toast, an error or the busy flag. The busy flag is set before each launch. The
 * settings page reads model.saved and the snapshot. Its buttons either call model methods directly
 * or launch saveExcel and loadSiteKey, which write their results into the page's message holders.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch

// ─── Expenses ──────────────────────────────────────────────────────────────

fun expensesPageClear(cats: List<String>, editing: MutableState<Expense?>, askDel: MutableState<Boolean>,
                      note: MutableState<String>, amount: MutableState<String>, cat: MutableState<String>) {
    // Returns the form to new-expense mode. cats must not be empty, since first() throws on an
    // empty list. The payment method is not reset here, because it is a local of ExpensesPage that
    // is not passed in, so a new entry keeps the last method picked.
    editing.value = null; askDel.value = false; note.value = ""; amount.value = ""; cat.value = cats.first()
}

/**
 * These thin setters let a caller that holds only the MutableState write the toast text, error
 * text or busy flag.
 */
fun setExpensesToast(toast: MutableState<String>, msg: String) { toast.value = msg }
fun setExpensesError(err: MutableState<String>, msg: String) { err.value = msg }
fun setExpensesBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

/**
 * The form state lives in remembered holders, so it survives recomposition but not leaving the
 * page. cat takes cats.first() once, at first composition. After that only a chip, an edit or a
 * reset changes it, even though cats is re-read from the snapshot on every recomposition.
 */
@Composable
fun ExpensesPage(data: Snapshot, model: AppModel) {
    // This scope is cancelled when the page leaves composition, and any save or delete still
    // running in it is cancelled with it.
    val scope = rememberCoroutineScope()
    val cats = bizCats(data)
    // These are kept as MutableState objects rather than delegated vars so they can be handed to
    // the helper functions, which read and write the same instances.
    val editing = remember { mutableStateOf<Expense?>(null) }
    val askDel = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val cat = remember { mutableStateOf(cats.first()) }
    val toast = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // pay and showCats are touched only inside this composable, so they use plain delegated vars.
    var pay by remember { mutableStateOf(Hisaab.PAY_METHODS.first()) }
    var showCats by remember { mutableStateOf(false) }
    // The messages are resolved here in the current language and passed to the coroutines as plain
    // strings.
    val ok = tr("Saved ✓", "Save ho gaya ✓")
    val fail = tr("Could not save. Check the internet.", "Save nahi hua. Internet check karein.")
    val okDel = tr("Deleted.", "Mita diya.")
    val failDel = tr("Could not delete. Check the internet.", "Mitaya nahi ja saka. Internet check karein.")

    PageScaffold(tr("Expenses", "Kharche"), tr("Everything the shop spends", "Dukaan ka har kharcha")) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // The second argument is true only while an existing expense is being edited.
                FdsCard(Modifier.fillMaxWidth(), editing.value != null) {
                    CardTitle(if (editing.value != null) tr("Edit expense", "Kharcha badlein") else tr("New expense", "Naya kharcha"))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        cats.forEach { Chip(it, cat.value == it) { cat.value = it } }
                        Chip(if (showCats) "▲" else "✎ " + tr("Categories", "Qismein"), showCats) { showCats = !showCats }
                    }
                    // The category editor appears only while the toggle chip is open, which it
                    // shows as "▲".
                    if (showCats) BizCatsEditor(data, model)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Field(note.value, { note.value = it.take(100) }, tr("Note", "Tafseel"), Modifier.weight(1f))
                        // Only digits are kept, up to 9 of them, so "1,250" becomes "1250". The
                        // value stays below one billion, so the toLongOrNull call below fails only
                        // on empty text.
                        Field(amount.value, { amount.value = it.filter { c -> c.isDigit() }.take(9) }, tr("Amount", "Raqam"), Modifier.width(160.dp), true, "Rs")
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Hint(tr("Paid with:", "Kis se diya:"))
                        Hisaab.PAY_METHODS.forEach { Chip(it, pay == it) { pay = it } }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Empty input gives 0, which disables Save. Save is also disabled while
                        // busy, so a second click cannot launch a second save.
                        val a = amount.value.toLongOrNull() ?: 0L
                        GoldButton(tr("Save", "Save karein"), enabled = a > 0 && !busy.value) {
                            // old is captured before the launch, so the save works on the expense
                            // that was being edited even if editing changes while the coroutine
                            // runs.
                            val old = editing.value
                            // An edit keeps the original id and time, while a new entry gets a
                            // fresh id and the current time.
                            val e = Expense(old?.id ?: Hisaab.newId(), old?.time ?: System.currentTimeMillis(), cat.value,
                                note.value.trim(), a, pay, true)
                            // Old messages are cleared so they do not sit next to the new result.
                            // busy is set synchronously, so Save is disabled on the next
                            // recomposition, before the coroutine runs.
                            err.value = ""; toast.value = ""; busy.value = true
                            // busy stays on after this call returns. Turning it off rests with
                            // saveExpense, which receives the holder.
                            scope.launch { saveExpense(model, data, e, ok, fail, old, cats, editing, askDel, note, amount, cat, toast, err, busy) }
                        }
                        // Delete and Cancel appear only in edit mode.
                        editing.value?.let {
                            // Delete only opens the confirmation dialog below. Nothing is removed
                            // yet.
                            GhostButton(tr("Delete", "Mitayein"), warnRed) { askDel.value = true }
                            GhostButton(tr("Cancel", "Chhorein")) { expensesPageClear(cats, editing, askDel, note, amount, cat) }
                        }
                        // A success toast and an error can both be shown, since each has its own
                        // holder.
                        if (toast.value.isNotEmpty()) Hint(toast.value, okGreen)
                        if (err.value.isNotEmpty()) Hint(err.value, warnRed)
                    }
                }
            }
            // Rows are keyed by position, because no key is given.
            items(data.expenses) { e ->
                FdsCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(e.category, fontWeight = FontWeight.Bold)
                            // Example: a cash expense with a note and pending set reads as "day ·
                            // Cash · note · waiting for the phone". The note and pending parts are
                            // left out when they do not apply.
                            Hint(dayText(e.time) + " · " + e.paidWith + (if (e.note.isNotBlank()) " · " + e.note else "") +
                                (if (e.pending) " · " + tr("waiting for the phone", "phone ka intezar") else ""))
                        }
                        Text(Hisaab.rs(e.amount), color = warnRed, fontWeight = FontWeight.Black)
                        GhostButton(tr("Edit", "Badlein")) {
                            // Loading a row copies its fields into the form, including the payment
                            // method. The toast and error texts are left unchanged.
                            editing.value = e; note.value = e.note; amount.value = e.amount.toString(); cat.value = e.category; pay = e.paidWith
                        }
                    }
                }
            }
        }
    }
    // The expense is copied into a local val so it is smart-cast to non-null inside the dialog
    // lambdas.
    val old = editing.value
    // The dialog shows only while askDel is true and an expense is being edited. Clearing either
    // holder hides it.
    if (askDel.value && old != null) AlertDialog(
        onDismissRequest = { askDel.value = false },
        title = { Text(tr("Delete this expense?", "Yeh kharcha mitayein?")) },
        text = { Text(old.category + " · " + Hisaab.rs(old.amount)) },
        confirmButton = {
            TextButton({
                // Only busy is set here. The dialog stays open until deleteExpense changes askDel
                // or editing, or the user dismisses it.
                busy.value = true
                scope.launch { deleteExpense(model, data, okDel, failDel, old, cats, editing, askDel, note, amount, cat, toast, err, busy) }
            }) { Text(tr("Delete", "Mitayein"), color = warnRed) }
        },
        dismissButton = { TextButton({ askDel.value = false }) { Text(tr("Keep", "Rehne dein")) } },
        containerColor = panel,
    )
}

// ─── Settings ──────────────────────────────────────────────────────────────

@Composable
fun SettingsPage(data: Snapshot, model: AppModel) {
    // The message, key and loading holders are passed to saveExcel and loadSiteKey, which write
    // their results into them.
    val scope = rememberCoroutineScope()
    val excelMsg = remember { mutableStateOf<String?>(null) }
    val key = remember { mutableStateOf("") }
    val keyMsg = remember { mutableStateOf("") }
    val keyBusy = remember { mutableStateOf(false) }
    // fail also serves as a marker: the Excel message is drawn red exactly when it equals this
    // string.
    val saved = tr("Saved in Downloads: ", "Downloads mein save: ")
    val fail = tr("Couldn't reach the FDS server.", "FDS server tak pohanch nahi saki.")
    PageScaffold(tr("Settings", "Settings"), tr("Language, link, PIN, backups and more", "Zabaan, link, PIN, backup waghera")) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Language", "Zabaan"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected chip follows model.saved.urdu. The window content provides
                    // LocalUrdu from the same value, so tr calls across the app follow this
                    // choice.
                    Chip("English", !model.saved.urdu) { model.setUrdu(false) }
                    Chip("Roman Urdu", model.saved.urdu) { model.setUrdu(true) }
                }
            }
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Linked shop", "Juri hui dukaan"))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A saved shop name takes priority. The snapshot's shop is used only when the
                    // saved name is blank.
                    Text(model.saved.shop.ifBlank { data.shop }, fontWeight = FontWeight.Bold, color = gold)
                    GhostButton(tr("Unlink this PC", "Is PC ko alag karein"), warnRed) { model.unlink() }
                }
                val lic = data.lic
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Example: status "premium", a set end time and daysLeft 12 give "Plan:
                    // premium · until <day> · 12 days left". With until at 0 only the status is
                    // shown, and a blank status shows "—".
                    Hint(tr("Plan: ", "Plan: ") + lic.status.ifBlank { "—" } +
                        (if (lic.until > 0) " · " + tr("until ", "tak ") + dayText(lic.until) + " · " + lic.daysLeft + tr(" days left", " din baqi") else ""))
                    // The match ignores case and checks for containment, so any status that
                    // includes the word gets the badge.
                    if (lic.status.contains("premium", true)) PremiumBadge()
                }
            }
            PinCard()
            BackupsCard(model)
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Excel export", "Excel export"))
                Hint(tr("All sales and expenses in one Excel file, saved in Downloads.", "Saari sales aur kharche aik Excel file mein, Downloads mein save."))
                // This button has no busy guard, so repeated clicks each launch an export.
                GoldButton(tr("Download Excel", "Excel download karein")) { scope.launch { saveExcel(saved, fail, model, excelMsg) } }
                excelMsg.value?.let { Hint(it, if (it == fail) warnRed else okGreen) }
            }
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Website key", "Website key"))
                Hint(tr("Paste this key in the website plugin so its orders come here.", "Yeh key website plugin mein lagayein taa ke orders yahan ayein."))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GhostButton(if (keyBusy.value) tr("Loading…", "Load ho raha hai…") else tr("Show key", "Key dikhayein")) {
                        // Clicks are ignored while a load is running. The previous error is
                        // cleared before a new load starts.
                        if (!keyBusy.value) { keyBusy.value = true; keyMsg.value = ""; scope.launch { loadSiteKey(fail, model, key, keyMsg, keyBusy) } }
                    }
                    if (key.value.isNotEmpty()) {
                        SelectionContainer { Text(key.value, fontFamily = FontFamily.Monospace, color = gold) }
                        // The key is copied to the AWT system clipboard with no clipboard owner.
                        GhostButton(tr("Copy", "Copy")) { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(key.value), null) }
                    }
                }
                // Any key message is shown as an error.
                if (keyMsg.value.isNotEmpty()) Hint(keyMsg.value, warnRed)
            }
            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Website orders counted as income", "Website orders jo aamdani mein ginay jayein"))
                Hint(tr("Highlighted statuses count in revenue.", "Roshan status aamdani mein gine jate hain."))
                // The list joins the statuses seen on website sales with "completed", "processing"
                // and the default not-income set. Blanks are dropped and only the first copy of
                // each status is kept. Example: sales with "on-hold" and "completed" give
                // "on-hold", "completed", "processing", then the defaults.
                val statuses = (data.sales.filter { it.fromWebsite }.map { it.webStatus } + "completed" + "processing" +
                    Hisaab.DEFAULT_NOT_INCOME).filter { it.isNotBlank() }.distinct()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    statuses.forEach { st ->
                        val counts = st !in model.saved.notIncome
                        Chip(st, counts) { model.setWebIncome(st, !counts) }
                    }
                }
            }
            // The privacy card is the last card on the page.
            PrivacyCard()
        }
    }
}
