package com.dorrotra.seller.desktop

// Re-adds each moved entry as a regular one; a failure on one entry does not stop the rest.
suspend fun copyMovedEntries(moved: List<BudgetEntry>, model: AppModel) {
    // Calls run one after another, and each result is discarded, so nothing reports which entries
    // failed.
    moved.forEach { e -> runCatching { Api.addBudget(model.saved.token, e.copy(pending = false)) } }
}
