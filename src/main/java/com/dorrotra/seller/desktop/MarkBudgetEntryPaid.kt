/*
 * Sends the given budget entry to the API with the saved token.
 */
package com.dorrotra.seller.desktop

fun markBudgetEntryPaid(model: AppModel, e: BudgetEntry) {
    Api.addBudget(model.saved.token, e)
}
