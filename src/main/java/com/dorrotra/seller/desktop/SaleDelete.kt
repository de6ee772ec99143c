/*
 * Deletes a sale on the server, then removes it by id from model.data and calls onDone(true); any
 * exception only sets the error text.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeSale(
    model: AppModel,
    onDone: (Boolean) -> Unit,
    failMsg: String,
    old: Sale,
    err: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            Api.deleteSale(model.saved.token, old)
        }
        // Stays null when no data is loaded.
        model.data = model.data?.let { d ->
            d.copy(
                sales = d.sales
                    .filterNot { it.id == old.id },
            )
        }
        onDone(true)
    } catch (e: Exception) {
        setSaleError(err, failMsg)
    }
}
