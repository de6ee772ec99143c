package com.dorrotra.seller.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs moveEntries on the IO dispatcher so any blocking it does stays off the calling thread.
 */
private suspend fun saveMovedEntries(moved: List<BudgetEntry>, model: AppModel) {
    withContext(Dispatchers.IO) { moveEntries(moved, model) }
}
