package com.dorrotra.seller.desktop

/**
 * Delete one expense on the server.
 */
private fun removeExpense(model: AppModel, old: Expense) {
    // Only the server row is removed; model.data is left unchanged here.
    Api.deleteExpense(model.saved.token, old)
}
