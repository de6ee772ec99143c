/*
 * Adds an expense remotely and then locally; any exception writes fail into err.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveExpenseLocal(model: AppModel, fail: String, e: Expense, err: MutableState<String>) {
    // Returning here keeps a failed remote add out of local data.
    try { withContext(Dispatchers.IO) { addExpenseRemote(model, e) } } catch (x: Exception) { err.value = fail; return }
    // Null data stays null; otherwise the new expense is placed first.
    try { model.data = model.data?.let { d -> d.copy(expenses = listOf(e) + d.expenses) } } catch (x: Exception) { err.value = fail }
}
