/*
 * Deletes an expense on the server on the IO dispatcher, then drops it by id from the given
 * snapshot, resets the page fields and shows the success toast. Any exception shows the failure
 * text instead, and the busy flag is cleared either way.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteExpense(
    model: AppModel,
    data: Snapshot,
    ok: String,
    fail: String,
    old: Expense,
    cats: List<String>,
    editing: MutableState<Expense?>,
    askDel: MutableState<Boolean>,
    note: MutableState<String>,
    amount: MutableState<String>,
    cat: MutableState<String>,
    toast: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            Api.deleteExpense(model.saved.token, old)
        }
        // Built from the snapshot passed in, not re-read from model.data.
        model.data =
            data.copy(expenses = data.expenses.filterNot { it.id == old.id })
        expensesPageClear(
            cats,
            editing,
            askDel,
            note,
            amount,
            cat,
        )
        setExpensesToast(toast, ok)
    } catch (e: Exception) {
        setExpensesError(err, fail)
    } finally {
        setExpensesBusy(busy, false)
    }
}
