package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persist a sale, add it to the cached snapshot's sales sorted in descending order, then call onSaved. */
suspend fun saveSale(
    fail: String,
    model: AppModel,
    data: Snapshot,
    s: Sale,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    onSaved: () -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { persistSale(model, s) }   // off the UI thread
        // Put the new sale into the cached list so the UI shows it without a reload.
        val sales = (listOf(s) + data.sales).sortedByDescending { it.time }
        // Runs only after persistSale returns, so a failed save leaves the cached snapshot
        // unchanged.
        model.data = data.copy(sales = sales)
        onSaved()
    } catch (e: Exception) {
        // An exception from onSaved also lands here, after the sale was already stored.
        err.value = fail
    } finally { busy.value = false }
}
