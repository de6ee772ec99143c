/*
 * Sends the next budget plan to the server with the saved token.
 */
package com.dorrotra.seller.desktop

suspend fun saveBudgetPlan(model: AppModel, next: BudgetPlan) {
    Api.saveBudgetPlan(model.saved.token, next)
}
