/*
 * Deletes one budget entry on the server on the IO dispatcher, then drops it from the snapshot and
 * stores the result as model.data.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteBudgetEntry(
    model: AppModel,
    snapshot: Snapshot,
    onDeleted: () -> Unit,
    e: BudgetEntry,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { Api.deleteBudget(model.saved.token, e.id) }
        val remaining = snapshot.budget.filterNot { it.id == e.id }
        model.data = snapshot.copy(budget = remaining)
        onDeleted()
    } catch (x: Exception) {
        failedState.value = true
    } finally {
        // Busy is cleared on success and failure alike; a failure leaves model.data untouched and
        // skips onDeleted.
        busyState.value = false
    }
}
