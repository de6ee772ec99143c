package com.dorrotra.seller.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs copyMovedEntries on the IO dispatcher so any blocking it does stays off the calling thread.
 */
suspend fun saveMovedEntries(moved: List<BudgetEntry>, model: AppModel) {
    withContext(Dispatchers.IO) { copyMovedEntries(moved, model) }
}
