package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist one expense. `old` is non-null when editing ([Api.editExpense]),
 * null when adding ([Api.addExpense]). On success the model gets a copy of
 * the snapshot with the saved row in place of any row with the same id,
 * sorted newest first; the form is cleared and [ok] is shown. On failure
 * [fail] is shown as the error. ALWAYS clears [busyState], even on error.
 */
suspend fun saveExpense(
    model: AppModel,
    data: Snapshot,
    e: Expense,
    ok: String,
    fail: String,
    old: Expense?,
    cats: List<String>,
    editingState: MutableState<Expense?>,
    askDelState: MutableState<Boolean>,
    noteState: MutableState<String>,
    amountState: MutableState<String>,
    catState: MutableState<String>,
    toastState: MutableState<String>,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        // The local model changes only after the server call succeeds; on an exception the
        // snapshot stays as it was.
        withContext(Dispatchers.IO) { if (old != null) Api.editExpense(model.saved.token, e) else Api.addExpense(model.saved.token, e) }
        // The saved row goes first and any row with its id is dropped, so an edit replaces rather
        // than duplicates; then newest first.
        val newList = (listOf(e) + data.expenses.filter { it.id != e.id }).sortedByDescending { it.time }
        // Assigns a new snapshot instead of mutating data.
        model.data = data.copy(expenses = newList)
        expensesPageClear(cats, editingState, askDelState, noteState, amountState, catState)
        toastState.value = ok
    } catch (ex: Exception) {
        errState.value = fail
    } finally { busyState.value = false }
}
