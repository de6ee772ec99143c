/*
 * Saves an edited sale on the server, then swaps it into model.data by id and calls onDone(true);
 * any exception only sets the error text.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveSaleEdit(
    model: AppModel,
    onDone: (Boolean) -> Unit,
    failMsg: String,
    sale: Sale,
    err: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            Api.editSale(model.saved.token, sale)
        }
        // The entry with the matching id is replaced in place, keeping list order.
        model.data = model.data?.let { d ->
            d.copy(
                sales = d.sales
                    .map { if (it.id == sale.id) sale else it },
            )
        }
        onDone(true)
    } catch (e: Exception) {
        setSaleError(err, failMsg)
    }
}
