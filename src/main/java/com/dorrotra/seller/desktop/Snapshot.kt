/*
 * Bundles one shop's loaded sales, expenses, products, budget, lic and extras with the load time.
 */
package com.dorrotra.seller.desktop

data class Snapshot(
    val shop: String,
    val sales: List<Sale>,
    val expenses: List<Expense>,
    val products: List<Product>,
    val loadedAt: Long,
    val budget: List<BudgetEntry> = emptyList(),
    val budgetPlan: BudgetPlan = BudgetPlan(),
    val lic: Lic = Lic(),
    val extras: ExtrasData = ExtrasData()
) {
    /**
     * Returns the sales list unchanged.
     */
    val allSales: List<Sale> get() = sales
}
