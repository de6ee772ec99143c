package com.dorrotra.seller.desktop

import java.net.URLEncoder
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

/**
 * All money math + month bucketing lives here. Times are zoned to Asia/Karachi.
 */
object Hisaab {

    /**
     * A fixed zone keeps month buckets independent of the machine's time zone.
     */
    val zone: ZoneId = ZoneId.of("Asia/Karachi")

    val DEFAULT_NOT_INCOME = setOf("cancelled", "refunded", "failed", "pending", "on-hold", "checkout-draft", "draft", "trash")

    /** Statuses that add no revenue. Starts as the built-in set and can be replaced. */
    @Volatile
    var notIncome: Set<String> = DEFAULT_NOT_INCOME

    val PAY_METHODS = listOf("Easypaisa", "JazzCash", "Bank", "Cash", "Card", "Other")
    val EXPENSE_CATS = listOf(
        "Internet", "Hosting", "AI Tools", "Stock Purchase",
        "Ads / Marketing", "Software / Apps", "Mobile / Calls", "Other"
    )
    // Months, 0 = one-time.
    val DURATIONS = listOf(0, 1, 3, 6, 12)

    // ── Formatting ──────────────────────────────────────────────────────────

    /** 12345 -> "Rs 12,345". */
    fun rs(n: Long): String = "Rs " + NumberFormat.getIntegerInstance(Locale.US).format(n)

    fun date(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /**
     * plusMonths clamps to the month's end, so Jan 31 + 1 month gives Feb 28 or 29.
     */
    fun addMonths(ms: Long, months: Int): Long =
        Instant.ofEpochMilli(ms).atZone(zone).plusMonths(months.toLong()).toInstant().toEpochMilli()

    /**
     * A 32-hex UUID without dashes, cut to 24 chars.
     */
    fun newId(): String = "pc-" + UUID.randomUUID().toString().replace("-", "").take(24)

    /** YearMonth for a ms timestamp, in store (PKT) time. */
    fun month(ms: Long): YearMonth = YearMonth.from(date(ms))

    /** The given day in store (PKT) time, at the time of day taken from [now], as epoch ms. */
    fun atDate(d: LocalDate, now: Long): Long {
        val t = Instant.ofEpochMilli(now).atZone(zone)
        return d.atTime(t.toLocalTime()).atZone(zone).toInstant().toEpochMilli()
    }

    /** Digits for a WhatsApp URL: a 00 prefix is dropped, +-prefixed numbers are kept
     *  as-is, anything else goes through localToIntl(). */
    fun waNumber(phone: String): String {
        val d = phone.filter { it.isDigit() }
        if (d.startsWith("00")) return d.drop(2)
        // This tests the raw input, because d has already lost the '+'.
        if (phone.trim().startsWith("+")) return d
        return localToIntl(d)
    }

    // ── Month summary ───────────────────────────────────────────────────────

    data class Month(
        val revenue: Long,                      // sum of income-counting sales
        val cost: Long,
        val expenses: Long,
        val count: Int,                         // sale count
        val byCat: List<Pair<String, Long>>,    // expense totals by category, desc
        val byProduct: List<Pair<String, Long>> // revenue by product, desc
    ) {
        val gross get() = revenue - cost
        val net get() = revenue - cost - expenses
    }

    fun summary(s: Snapshot, m: YearMonth): Month {
        // Only income-counting sales feed revenue, cost, count and byProduct. Expenses are not
        // filtered by status.
        val sales = s.sales.filter { month(it.time) == m && it.countsAsIncome }
        val exp = s.expenses.filter { month(it.time) == m }
        return Month(
            revenue = sales.sumOf { it.amount },
            cost = sales.sumOf { it.cost },
            expenses = exp.sumOf { it.amount },
            count = sales.size,
            byCat = exp.groupBy { it.category }.map { it.key to it.value.sumOf { e -> e.amount } }.sortedByDescending { it.second },
            byProduct = sales.groupBy { it.product.trim().ifBlank { "—" } }
                .map { it.key to it.value.sumOf { x -> x.amount } }.sortedByDescending { it.second }
        )
    }

    /** Revenue per day-of-month (1..length). Index 0 == day 1. */
    fun daily(s: Snapshot, m: YearMonth): List<Long> {
        val days = LongArray(m.lengthOfMonth())
        s.sales.forEach {
            // The sale is in month m, so its day index is always within the array.
            if (month(it.time) == m && it.countsAsIncome) days[date(it.time).dayOfMonth - 1] += it.amount
        }
        return days.toList()
    }

    /** Months that have data, plus the current one, oldest first. */
    fun months(s: Snapshot, now: Long): List<YearMonth> {
        // The current month is added so it shows even with no data yet.
        return (s.sales.map { month(it.time) } + s.expenses.map { month(it.time) } + month(now)).distinct().sorted()
    }

    // ── Customers (derived from sales, grouped by the last 10 phone digits or the name)

    fun customers(s: Snapshot): List<Customer> =
        s.sales.filter { it.phone.isNotBlank() || it.name.isNotBlank() }
            .groupBy { it.phone.filter(Char::isDigit).takeLast(10).ifBlank { it.name.lowercase() } }
            .map { (_, orders) ->
                val latest = orders.maxBy { it.time }
                // Phone, product and end date come from the newest order by time. Name and email
                // come from the last non-blank one in list order.
                Customer(
                    orders.lastOrNull { it.name.isNotBlank() }?.name ?: "",
                    latest.phone,
                    orders.lastOrNull { it.email.isNotBlank() }?.email ?: "",
                    orders.size,
                    orders.sumOf { it.amount },
                    latest.product,
                    latest.time,
                    latest.endDate
                )
            }
            .sortedByDescending { it.last }

    fun searchCustomers(list: List<Customer>, query: String): List<Customer> {
        val q = query.trim()
        if (q.isEmpty()) return list
        val qd = q.filter(Char::isDigit)
        return list.filter {
            it.name.contains(q, true) || it.email.contains(q, true) ||
                (qd.length >= 3 && it.phone.filter(Char::isDigit).contains(qd))
        }
    }

    /** Renewal reminder as a WhatsApp link, in Urdu or English. Runs of spaces
     *  are collapsed and spaces are encoded as %20. */
    fun renewalUrl(phone: String, name: String, product: String, endText: String, shop: String, urdu: Boolean): String {
        val msg = if (urdu)
            "Assalam o Alaikum $name! Aap ka $product $endText ko khatam ho raha hai. Renew karne ke liye reply karein. — $shop"
        else
            "Hello $name! Your $product ends on $endText. Reply to renew. — $shop"
        val digits = waNumber(phone)
        // URLEncoder writes spaces as '+', and a literal '+' is already %2B, so swapping '+' for
        // %20 only touches spaces. A blank name leaves "Hello !" and double spaces, which the
        // cleanup above tidies.
        return "https://wa.me/$digits?text=" +
            URLEncoder.encode(Regex(" {2,}").replace(msg, " ").replace(" !", "!"), "UTF-8").replace("+", "%20")
    }

    // ── Subscriptions engine: renewals expiring soon ────────────────────────
    fun renewals(s: Snapshot, now: Long, days: Int = 7): List<Sale> =
        s.sales.filter {
            // An end date of 0 means no end and is skipped. Anything ending before now + days is
            // kept, including expiries up to 30 days past. With days = 7, that is a window from 30
            // days ago to 7 days ahead. days is widened to Long before multiplying.
            it.endDate > 0 && it.endDate < now + days * 86_400_000L &&
                it.endDate > now - 30L * 86_400_000L          // last 30 days' expiries
        }.sortedBy { it.endDate }
}
