package com.dorrotra.seller.desktop

import java.time.YearMonth

/** Pure budgeting math — no UI. */
object Budget {

    const val IN = "in"
    const val OUT = "out"

    data class Month(
        val salary: Long,        // effective salary used
        val extra: Long,         // income entries in the month
        val spent: Long,         // spend entries in the month
        val byCat: List<Pair<String, Long>>,   // spend by category, highest first
        val days: Int,
        val daysLeft: Int,       // incl today; 0 if past
        val savingGoal: Long
    ) {
        val income: Long get() = salary + extra
        val left: Long get() = income - spent
        /** Safe-to-spend per remaining day, after reserving the saving goal. */
        val perDay: Long
            get() = if (daysLeft <= 0) 0 else ((left - savingGoal).coerceAtLeast(0) / daysLeft)
        /**
         * This can exceed 100 when spending outruns income; zero or negative income gives 0.
         */
        val spentPct: Int get() = if (income <= 0) 0 else ((spent * 100) / income).toInt()
    }

    val SPEND_CATS = listOf(
        "Rent", "Bills", "Electricity", "Gas", "Water",
        "Grocery", "Milk / Bread", "Transport", "Fuel", "Vehicle repair",
        "Mobile / Internet", "Education", "Kids", "Medical", "Eating out",
        "Shopping", "Personal care", "House help", "Pet", "Gifts",
        "Loan / Committee", "Charity", "Family", "Other")
    val INCOME_CATS = listOf("Salary", "Bonus", "Side income", "Other")

    /** Categories shown in entry forms: built-in minus hidden, plus custom (before "Other"). */
    fun spendCats(plan: BudgetPlan): List<String> {
        val base = SPEND_CATS.filter { it !in plan.hiddenCats && it != "Other" }
        // Custom names that duplicate a shown built-in are dropped, and "Other" always stays last.
        val custom = plan.customCats.filter { it !in base && it != "Other" }
        return base + custom + "Other"
    }

    /** Adds a category; returns the updated plan. Un-hides if it's a built-in. */
    fun addCat(plan: BudgetPlan, name: String): BudgetPlan {
        val n = name.trim().take(40)
        if (n.isEmpty()) return plan
        // A case-insensitive match to a built-in only un-hides it under the built-in spelling.
        SPEND_CATS.firstOrNull { it.equals(n, true) }?.let {
            return plan.copy(hiddenCats = plan.hiddenCats - it)
        }
        if (plan.customCats.any { it.equals(n, true) }) return plan
        return plan.copy(customCats = plan.customCats + n)
    }

    /** Removes/hides a category (delete if custom, hide if built-in). "Other" stays. */
    fun removeCat(plan: BudgetPlan, name: String): BudgetPlan = when {
        name == "Other" -> plan
        name in SPEND_CATS -> plan.copy(hiddenCats = plan.hiddenCats + name)
        else -> plan.copy(customCats = plan.customCats - name)
    }

    fun month(list: List<BudgetEntry>, plan: BudgetPlan, m: YearMonth, now: Long): Month {
        val inMonth = list.filter { Hisaab.month(it.time) == m }
        val incomes = inMonth.filter { it.kind == IN }
        val spends = inMonth.filter { it.kind == OUT }
        // A "Salary" income entry already counts in extra, so the plan salary is dropped to avoid
        // counting it twice.
        val salary = if (incomes.any { it.category == "Salary" }) 0L else plan.salary
        val todayM = YearMonth.from(Hisaab.date(now))
        val daysLeft = when {
            todayM > m -> 0
            todayM < m -> m.lengthOfMonth()
            else -> m.lengthOfMonth() - Hisaab.date(now).dayOfMonth + 1
        }
        val byCat = spends.groupBy { it.category }.map { (c, l) -> c to l.sumOf { it.amount } }
            .sortedByDescending { it.second }
        return Month(
            salary = salary, extra = incomes.sumOf { it.amount }, spent = spends.sumOf { it.amount },
            byCat = byCat, days = m.lengthOfMonth(), daysLeft = daysLeft,
            savingGoal = (salary + incomes.sumOf { it.amount }) * plan.savingPct / 100)
    }
}
