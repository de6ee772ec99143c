/*
 * Submits a budget entry on the IO dispatcher, then puts it into the shown snapshot, clears the
 * form and reports ok or fail through msgState.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitBudgetEntry(
    model: AppModel,
    snapshot: Snapshot,
    e: BudgetEntry,
    ok: String,
    old: BudgetEntry?,
    repeat: BudgetEntry?,
    onEditDone: () -> Unit,
    fail: String,
    amountState: MutableState<String>,
    noteState: MutableState<String>,
    dayState: MutableState<LocalDate>,
    msgState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { Api.addBudget(model.saved.token, e) }
        // Any entry with the same id is dropped, so an edit replaces the entry instead of
        // duplicating it; the list is then sorted newest time first.
        val next = (listOf(e) + snapshot.budget.filterNot { it.id == e.id }).sortedByDescending { it.time }
        model.data = snapshot.copy(budget = next)
        clearBudgetForm(amountState, noteState, dayState)
        msgState.value = ok
        // onEditDone runs only when old or repeat was given.
        if (old != null || repeat != null) onEditDone()
    } catch (x: Exception) {
        msgState.value = fail
    } finally {
        busyState.value = false
    }
}
