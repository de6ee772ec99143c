/*
 * Posts a sale on the IO dispatcher; failures propagate to the caller.
 */
package com.dorrotra.seller.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addSale(model: AppModel, s: Sale) {
    withContext(Dispatchers.IO) { Api.addSale(model.saved.token, s) }
}
