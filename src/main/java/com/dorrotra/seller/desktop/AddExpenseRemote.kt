/*
 * Submits an expense to Api.addExpense using the model's saved token.
 */
package com.dorrotra.seller.desktop

suspend fun addExpenseRemote(model: AppModel, e: Expense) {
    Api.addExpense(model.saved.token, e)
}
