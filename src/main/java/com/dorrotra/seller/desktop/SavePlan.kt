package com.dorrotra.seller.desktop

/** Saves the budget plan through the API. */
private fun savePlan(model: AppModel, next: BudgetPlan) {
    // Authenticates with the token held in model.saved and sends the plan as given.
    Api.saveBudgetPlan(model.saved.token, next)
}
