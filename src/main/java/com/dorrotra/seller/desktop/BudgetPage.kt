/*
 * Builds the salary manager page for one month of salary budget data kept in the Snapshot. The
 * month m drives both the summary from Budget.month and the list of entries. The entry form works
 * in three modes: new, edit (old set) and repeat (repeat set). It hands the built entry to
 * submitBudgetEntry. Plan edits to salary, saving percent, pay day, limits and categories go
 * through savePlanNow, which writes on the IO dispatcher and then patches model.data. Saving goals
 * live in data.extras and are written through the saver from rememberExtrasSaver, always as a full
 * copy built from the Snapshot passed in.
 */
package com.dorrotra.seller.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Resets only amount, note and day, with day set to today in Hisaab.zone. Kind and category keep
 * their last values.
 */
fun clearBudgetForm(amount: MutableState<String>, note: MutableState<String>, day: MutableState<LocalDate>) {
    amount.value = ""; note.value = ""; day.value = LocalDate.now(Hisaab.zone)
}

/**
 * Draws a bar whose filled share is pct clamped to 0.01..1, so 0 still shows a sliver and 1.5
 * fills the bar. The over flag turns it red instead of green.
 */
@Composable
private fun Meter(pct: Float, over: Boolean) {
    Box(Modifier.fillMaxWidth().height(8.dp).background(panel2)) {
        Box(Modifier.fillMaxWidth(pct.coerceIn(0.01f, 1f)).fillMaxHeight().background(if (over) warnRed else okGreen))
    }
}

@Composable
fun BudgetPage(data: Snapshot, model: AppModel) {
    val scope = rememberCoroutineScope()
    val plan = data.budgetPlan
    // Read again on every recomposition and passed to Budget.month together with the chosen month.
    val now = System.currentTimeMillis()
    // Starts at the current month in Hisaab.zone. The arrow buttons move it, and it survives
    // recomposition.
    var m by remember { mutableStateOf(YearMonth.now(Hisaab.zone)) }
    val sum = Budget.month(data.budget, plan, m, now)
    val (saveExtras, extrasMsg) = rememberExtrasSaver(data, model)

    var kind by remember { mutableStateOf(Budget.OUT) }
    var cat by remember { mutableStateOf("Other") }
    // old holds the entry being edited, whose id and time are kept on save. repeat holds an entry
    // being copied into a new one. fill sets one of them and clears the other.
    var old by remember { mutableStateOf<BudgetEntry?>(null) }
    var repeat by remember { mutableStateOf<BudgetEntry?>(null) }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val day = remember { mutableStateOf(LocalDate.now(Hisaab.zone)) }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Handed to deleteBudgetEntry so it can report a failure. Each delete click clears it first.
    val delFailed = remember { mutableStateOf(false) }
    var planMsg by remember { mutableStateOf("") }
    val ok = tr("Saved ✓", "Save ho gaya ✓")
    val fail = tr("Could not save. Check the internet.", "Save nahi hua. Internet check karein.")

    // Keyed on plan, so these three fields reload from the stored plan whenever a new plan object
    // arrives, for example after savePlanNow writes one into model.data.
    var salary by remember(plan) { mutableStateOf(plan.salary.toString()) }
    var pct by remember(plan) { mutableStateOf(plan.savingPct.toString()) }
    var payDay by remember(plan) { mutableStateOf(plan.salaryDay.toString()) }
    var limitCat by remember { mutableStateOf("Other") }
    var limit by remember { mutableStateOf("") }
    var newCat by remember { mutableStateOf("") }
    var goalName by remember { mutableStateOf("") }
    var goalTarget by remember { mutableStateOf("") }
    // Typed amounts for each goal, keyed by goal id, so every goal row has its own field text.
    var goalAdd by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Saves the plan off the UI thread; entries of a removed category are moved first.
    fun savePlanNow(next: BudgetPlan, moved: List<BudgetEntry> = emptyList()) {
        // Runs on the page's scope. planMsg ends as ok or fail, and on any exception model.data is
        // left unchanged.
        scope.launch {
            planMsg = try {
                withContext(Dispatchers.IO) { saveBudgetPlan(model, next) }
                // The plan is written first and the moved entries second. If that second write
                // throws, the plan is already stored but the local copy is not patched.
                if (moved.isNotEmpty()) saveMovedEntries(moved, model)
                // Patches the local Snapshot: each budget entry whose id is among the moved ones
                // is swapped for its moved copy, and the plan is stored with pending set to true.
                // model.data is preferred over the composed data, so changes made since this page
                // composed are kept.
                val byId = moved.associateBy { it.id }
                val d = model.data ?: data
                model.data = d.copy(budgetPlan = next.copy(pending = true), budget = d.budget.map { byId[it.id] ?: it })
                ok
            } catch (e: Exception) { fail }
        }
    }

    PageScaffold(tr("Salary manager", "Tankhwah manager"), tr("Where the salary goes, and what is left", "Tankhwah kahan gayi, aur kitni baqi")) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Changing m recomputes the summary and refilters the entry list, with no network
                // call here.
                GhostButton("◀") { m = m.minusMonths(1) }
                Text(monthText(m.toString()), fontWeight = FontWeight.Black, fontSize = 18.sp)
                GhostButton("▶") { m = m.plusMonths(1) }
            }
            FdsCard(Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // A negative value, such as a negative left amount, is shown in red; all the
                    // others are shown in gold.
                    listOf(tr("Salary", "Tankhwah") to sum.salary, tr("Extra income", "Izafi aamdani") to sum.extra,
                        tr("Spent", "Kharch") to sum.spent, tr("Left", "Baqi") to sum.left,
                        tr("Safe per day", "Rozana kharch") to sum.perDay, tr("Saving goal", "Bachat") to sum.savingGoal).forEach { (k, v) ->
                        Column { Hint(k); Text(Hisaab.rs(v), fontWeight = FontWeight.Black, color = if (v < 0) warnRed else gold) }
                    }
                }
                Hint(tr("Spent ${sum.spentPct}% of income · ${sum.daysLeft} days left", "Aamdani ka ${sum.spentPct}% kharch · ${sum.daysLeft} din baqi"))
                // A spentPct of 130 gives 1.3, which is drawn as a full red bar because it is over
                // 100.
                Meter(sum.spentPct / 100f, sum.spentPct > 100)
                // Keys from spending and from limits are merged, so a category with a limit but no
                // spending this month still gets a row showing 0 spent. Rows are then ordered by
                // TripleMaxDescendingComparator.
                val spentBy = sum.byCat.toMap()
                (spentBy.keys + plan.limits.keys).map { Triple<Any?, Number, Number>(it, spentBy[it] ?: 0L, plan.limits[it] ?: 0L) }
                    .sortedWith(TripleMaxDescendingComparator()).forEach { (c, s, l) ->
                        val spent = s.toLong(); val lim = l.toLong()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.toString(), Modifier.width(150.dp), fontSize = 13.sp)
                            // Only a category with a positive limit gets a meter. Spent 1,500
                            // against a limit of 1,000 gives 1.5, which is a full red bar.
                            Box(Modifier.weight(1f)) { if (lim > 0) Meter(spent.toFloat() / lim, lim < spent) }
                            // The range 1 until spent holds only for a positive limit below spent.
                            // Limit 1,000 with spent 1,000 stays normal, while spent 1,001 turns
                            // red.
                            Text(Hisaab.rs(spent) + if (lim > 0) " / " + Hisaab.rs(lim) else "", Modifier.width(180.dp), fontSize = 13.sp,
                                color = if (lim in 1 until spent) warnRed else textMain)
                        }
                    }
            }

            // The second argument is true while the form is editing or repeating an entry.
            FdsCard(Modifier.fillMaxWidth(), old != null || repeat != null) {
                CardTitle(when { old != null -> tr("Edit entry", "Entry badlein"); repeat != null -> tr("Repeat entry", "Entry dobara"); else -> tr("New entry", "Nayi entry") })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Switching kind resets the category to that kind's default, "Other" for
                    // spending and "Salary" for income, so a spending category never carries over
                    // to income.
                    Chip(tr("Spend", "Kharcha"), kind == Budget.OUT) { kind = Budget.OUT; cat = "Other" }
                    Chip(tr("Income", "Aamdani"), kind == Budget.IN) { kind = Budget.IN; cat = "Salary" }
                }
                // Income offers the fixed INCOME_CATS list, while spending offers the plan's
                // categories from spendCats.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    (if (kind == Budget.IN) Budget.INCOME_CATS else Budget.spendCats(plan)).forEach { Chip(it, cat == it) { cat = it } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Digits only and at most nine of them, so the amount is at most 999,999,999
                    // and always parses as a Long.
                    Field(amount.value, { amount.value = it.filter { c -> c.isDigit() }.take(9) }, tr("Amount", "Raqam"), Modifier.width(160.dp), true, "Rs")
                    Field(note.value, { note.value = it.take(100) }, tr("Note", "Tafseel"), Modifier.weight(1f))
                }
                DayPicker(day.value) { day.value = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An empty field gives 0, which keeps Save disabled.
                    val a = amount.value.toLongOrNull() ?: 0L
                    GoldButton(tr("Save", "Save karein"), enabled = a > 0 && !busy.value) {
                        val o = old
                        // An edit keeps the old id and passes the old time to Hisaab.atDate with
                        // the picked day. New and repeated entries get a fresh id and the current
                        // time.
                        val e = BudgetEntry(o?.id ?: Hisaab.newId(), Hisaab.atDate(day.value, o?.time ?: System.currentTimeMillis()),
                            kind, cat, note.value.trim(), a, true)
                        // busy disables Save, and the message is cleared before the coroutine
                        // starts, so an old result is not shown during the new save.
                        busy.value = true; msg.value = ""
                        // The callback passed to submitBudgetEntry clears both modes. The form
                        // holders, message and busy flag are also handed over for it to update.
                        scope.launch { submitBudgetEntry(model, data, e, ok, o, repeat, { old = null; repeat = null }, fail, amount, note, day, msg, busy) }
                    }
                    // Cancel leaves edit or repeat mode and clears the form, but keeps kind and
                    // category.
                    if (old != null || repeat != null) GhostButton(tr("Cancel", "Chhorein")) { old = null; repeat = null; clearBudgetForm(amount, note, day) }
                    // Green only when the message equals the ok text exactly; any other message is
                    // red.
                    if (msg.value.isNotEmpty()) Hint(msg.value, if (msg.value == ok) okGreen else warnRed)
                }
            }

            if (delFailed.value) Hint(tr("Could not delete. Check the internet.", "Mitaya nahi ja saka. Internet check karein."), warnRed)
            // Shows only entries whose month equals m, in the order they have in data.budget.
            data.budget.filter { Hisaab.month(it.time) == m }.forEach { e ->
                FdsCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(e.category, fontWeight = FontWeight.Bold)
                            Hint(dayText(e.time) + (if (e.note.isNotBlank()) " · " + e.note else "") +
                                (if (e.pending) " · " + tr("waiting for the phone", "phone ka intezar") else ""))
                        }
                        Text((if (e.kind == Budget.IN) "+" else "-") + Hisaab.rs(e.amount), color = if (e.kind == Budget.IN) okGreen else warnRed,
                            fontWeight = FontWeight.Black)
                        // fill(false) edits e and keeps its date. fill(true) repeats e: the form
                        // gets e's kind, category, amount and note with today's date, and saving
                        // makes a new entry.
                        fun fill(r: Boolean) {
                            old = if (r) null else e; repeat = if (r) e else null; kind = e.kind; cat = e.category
                            amount.value = e.amount.toString(); note.value = e.note
                            day.value = if (r) LocalDate.now(Hisaab.zone) else Hisaab.date(e.time)
                        }
                        GhostButton(tr("Edit", "Badlein")) { fill(false) }
                        GhostButton(tr("Repeat", "Dobara")) { fill(true) }
                        GhostButton("✕", warnRed) {
                            // busy set here also disables Save until the delete finishes.
                            // deleteBudgetEntry is given an empty callback.
                            delFailed.value = false; busy.value = true
                            scope.launch { deleteBudgetEntry(model, data, {}, e, delFailed, busy) }
                        }
                    }
                }
            }

            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Plan", "Plan"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(salary, { salary = it.filter { c -> c.isDigit() }.take(9) }, tr("Monthly salary", "Mahana tankhwah"), Modifier.width(180.dp), true, "Rs")
                    // Two digits cap the saving percent at 99. The pay day is also capped at two
                    // digits before the clamp below.
                    Field(pct, { pct = it.filter { c -> c.isDigit() }.take(2) }, tr("Saving %", "Bachat %"), Modifier.width(120.dp), true)
                    Field(payDay, { payDay = it.filter { c -> c.isDigit() }.take(2) }, tr("Salary day", "Tankhwah ka din"), Modifier.width(140.dp), true)
                    GoldButton(tr("Save plan", "Plan save karein")) {
                        // An empty salary or percent becomes 0, and an empty day becomes 1. The
                        // day is clamped to 1..31, so 45 saves as 31 and 0 saves as 1.
                        savePlanNow(plan.copy(salary = salary.toLongOrNull() ?: 0L, savingPct = pct.toIntOrNull() ?: 0,
                            salaryDay = (payDay.toIntOrNull() ?: 1).coerceIn(1, 31)))
                    }
                }
                Text(tr("Category limits", "Qism ki hadd"), fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip adds the formatted limit to its name when the category has one.
                    Budget.spendCats(plan).forEach { c -> Chip(c + (plan.limits[c]?.let { " · " + Hisaab.rs(it) } ?: ""), limitCat == c) { limitCat = c } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(limit, { limit = it.filter { c -> c.isDigit() }.take(9) }, tr("Limit for ", "Hadd: ") + limitCat, Modifier.width(220.dp), true, "0 = " + tr("none", "koi nahi"))
                    GhostButton(tr("Set limit", "Hadd lagayein")) {
                        val v = limit.toLongOrNull() ?: 0L
                        // A positive value sets or replaces the limit for limitCat, while 0 or an
                        // empty field removes it. The field clears at once, before the save result
                        // is known.
                        savePlanNow(plan.copy(limits = if (v > 0) plan.limits + (limitCat to v) else plan.limits - limitCat)); limit = ""
                    }
                }
                Text(tr("Categories (✕ removes)", "Qismein (✕ hatata hai)"), fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // "Other" is left out, so it can never be removed, and moved entries always
                    // have that category to land in.
                    Budget.spendCats(plan).filter { it != "Other" }.forEach { c ->
                        Chip("✕ $c", false) {
                            // Removing a built-in SPEND_CATS name moves nothing. Removing a custom
                            // one moves every entry with that category, in all months, to "Other".
                            val moved = if (c in Budget.SPEND_CATS) emptyList()
                                else data.budget.filter { it.category == c }.map { it.copy(category = "Other") }
                            savePlanNow(Budget.removeCat(plan, c), moved)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(newCat, { newCat = it.take(40) }, tr("New category", "Nayi qism"), Modifier.width(220.dp))
                    // Nothing is saved when addCat returns a plan equal to the current one. The
                    // field clears either way.
                    GhostButton("+ " + tr("Add", "Jorein")) { val next = Budget.addCat(plan, newCat); if (next != plan) savePlanNow(next); newCat = "" }
                }
                if (planMsg.isNotEmpty()) Hint(planMsg, if (planMsg == ok) okGreen else warnRed)
            }

            FdsCard(Modifier.fillMaxWidth()) {
                CardTitle(tr("Saving goals", "Bachat ke maqsad"))
                // Each row's composition is tied to its goal id, so removing one goal does not
                // shift another goal's state.
                data.extras.goals.forEach { g ->
                    key(g.id) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(g.name + " · ${g.pct}%", fontWeight = FontWeight.Bold)
                                Hint(Hisaab.rs(g.saved) + " / " + Hisaab.rs(g.target))
                                // Goal meters are never red; past 100 percent the bar is simply
                                // full.
                                Meter(g.pct / 100f, false)
                            }
                            Field(goalAdd[g.id] ?: "", { goalAdd = goalAdd + (g.id to it.filter { c -> c.isDigit() }.take(9)) },
                                tr("Add saved", "Bachat jorein"), Modifier.width(150.dp), true, "Rs")
                            GhostButton("+", okGreen) {
                                val a = goalAdd[g.id]?.toLongOrNull() ?: 0L
                                // Only a positive amount is added to that goal's saved total, and
                                // the typed text is dropped either way.
                                if (a > 0) saveExtras(data.extras.copy(goals = data.extras.goals.map { if (it.id == g.id) it.copy(saved = it.saved + a) else it }))
                                goalAdd = goalAdd - g.id
                            }
                            GhostButton("✕", warnRed) { saveExtras(data.extras.copy(goals = data.extras.goals.filterNot { it.id == g.id })) }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Field(goalName, { goalName = it.take(40) }, tr("Goal", "Maqsad"), Modifier.weight(1f), ph = tr("Motorbike", "Motorcycle"))
                    Field(goalTarget, { goalTarget = it.filter { c -> c.isDigit() }.take(9) }, tr("Target", "Hadaf"), Modifier.width(160.dp), true, "Rs")
                    // Enabled only with a name and a positive target, so toLong below always
                    // succeeds on the nine-digit text.
                    GoldButton(tr("Add goal", "Maqsad jorein"), enabled = goalName.isNotBlank() && (goalTarget.toLongOrNull() ?: 0L) > 0) {
                        saveExtras(data.extras.copy(goals = data.extras.goals + Goal(Hisaab.newId(), goalName.trim(), goalTarget.toLong())))
                        goalName = ""; goalTarget = ""
                    }
                }
                if (extrasMsg.isNotBlank()) Hint(extrasMsg, okGreen)
            }
        }
    }
}
