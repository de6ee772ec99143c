package com.dorrotra.seller.desktop

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the seller API. */
object Api {
    var base = System.getenv("FDS_SELLER_API")
        ?: "https://license.shop-host.example/seller/api.php"

    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private fun req(action: String, token: String?, body: String? = null): HttpRequest {
        // The action string is placed after "?a=" verbatim, so any extra query parameters must
        // already be encoded.
        val b = HttpRequest.newBuilder(URI.create("$base?a=$action"))
            .timeout(Duration.ofSeconds(40))
            .header("Accept", "application/json")
            .header("User-Agent", "Shop-Seller-Assistant-PC/1.0")
        if (token != null) b.header("Authorization", "Bearer $token")
        // A non-null body selects POST with a JSON content type; without one the request is a GET.
        return if (body != null) {
            b.header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        } else b.GET().build()
    }

    private fun json(action: String, token: String?, body: String? = null): JSONObject {
        val r = http.send(req(action, token, body), HttpResponse.BodyHandlers.ofString())
        // A body that is not JSON becomes an empty object, so the status mapping still runs and
        // errors fall back to "http_<code>".
        val o = runCatching { JSONObject(r.body()) }.getOrElse { JSONObject() }
        return when (r.statusCode()) {
            200 -> o
            401 -> throw AuthException()
            402 -> throw LockedException(o.optString("contact"))
            else -> error(o.optString("error").ifBlank { "http_${r.statusCode()}" })
        }
    }

    fun claim(code: String): Pair<String, String> {
        val o = json("pc_claim", null, JSONObject()
            .put("code", code)
            .put("label", (System.getenv("COMPUTERNAME") ?: "PC").take(40))
            .toString())
        // The token is required, and getString throws when it is absent. The shop name may be
        // empty.
        return o.getString("token") to o.optString("shop")
    }

    fun pull(token: String): Snapshot {
        val o = json("pull", token)
        val inboxRows = objects(o.optJSONArray("inbox") ?: JSONArray())
        // Pending inbox edits, keyed by sale id, override the server's copy.
        val salesEdits = inboxRows
            .filter { it.optString("kind") == "sales" }
            .mapNotNull { it.optJSONObject("item") }
            .filter { it.optInt("ed") == 1 }
            .associate { it.optString("id") to Sale.fromJson(it, pending = true) }
        // Ids flagged for deletion in the inbox.
        val inboxItems = inboxRows.mapNotNull { r -> r.optJSONObject("item")?.let { r.optString("kind") to it } }
        // Delete flags are gathered from every inbox kind, so this one id set filters both sales
        // and expenses.
        val delIds = inboxItems.filter { it.second.optInt("del") == 1 }
            .map { it.second.optString("id") }.toSet()
        val expEdits = inboxItems
            .filter { it.first == "expenses" && it.second.optInt("ed") == 1 }
            .associate { it.second.optString("id") to Expense.fromJson(it.second, pending = true) }
        val sales = objects(o.optJSONArray("sales") ?: JSONArray())
            .map { Sale.fromJson(it) }
            .map { salesEdits[it.id] ?: it }
            .filter { it.id !in delIds }
        // Web orders bypass inbox edits and deletes, so they always appear as the server sent
        // them.
        val web = objects(o.optJSONArray("web_orders") ?: JSONArray()).map { Sale.fromWeb(it) }
        val exp = objects(o.optJSONArray("expenses") ?: JSONArray())
            .map { Expense.fromJson(it) }
            .map { expEdits[it.id] ?: it }
            .filter { it.id !in delIds }

        val pendingSales = linkedMapOf<String, Sale>()
        val pendingExp = linkedMapOf<String, Expense>()
        inboxRows.forEach { r ->
            val item = r.optJSONObject("item") ?: return@forEach
            val id = item.optString("id")
            when (r.optString("kind")) {
                "sales" -> if (id !in delIds) {
                    // Inbox items whose id is not already among the server's sales show up as
                    // pending sales, a later row of an id replacing the earlier one. An id with a
                    // delete flag in the inbox gives no pending sale.
                    if (sales.none { x -> x.id == id }) pendingSales[id] = Sale.fromJson(item, true) }
                "expenses" -> if (id !in delIds) {
                    // Same rule as for sales: an id neither listed nor deleted becomes one
                    // pending expense, the latest row of that id.
                    if (exp.none { x -> x.id == id }) pendingExp[id] = Expense.fromJson(item, true) }
            }
        }

        val products =
            objects(o.optJSONArray("products") ?: JSONArray()).map {
                // A missing stock reads as -1 and a missing low_at as 2.
                Product(it.optString("name"), it.optString("price"), it.optString("details"),
                    false, it.optInt("stock", -1), it.optInt("low_at", 2))
            } +
                objects(o.optJSONArray("web_products") ?: JSONArray()).map {
                    Product(it.optString("name"), it.optString("price"), it.optString("details"), true)
                }

        // Shop name falls back to the business object.
        val biz = o.optJSONObject("business")
        val shop = o.optString("shop").ifBlank { biz?.optString("shopName") ?: "" }

        // Overlay pending budget entries from the inbox; changed ones are marked pending.
        val budgetById = objects(o.optJSONArray("budget") ?: JSONArray())
            .map { BudgetEntry.fromJson(it) }.associateBy { it.id }.toMutableMap()
        inboxRows.filter { it.optString("kind") == "budget" }
            .mapNotNull { it.optJSONObject("item") }
            .map { BudgetEntry.fromJson(it) }.forEach {
                // An inbox entry identical to the server's copy, ignoring the pending flag, leaves
                // the server entry as it is. A new or differing entry replaces it and is marked
                // pending.
                if (budgetById[it.id]?.copy(pending = false) != it) budgetById[it.id] = it.copy(pending = true)
            }
        // Drop entries that have a pending delete in the inbox.
        inboxRows.filter { it.optString("kind") == "budget_del" }
            .mapNotNull { it.optJSONObject("item")?.optString("ref") }
            .forEach { budgetById.remove(it) }

        // Plan: newest pending inbox save wins, else the server's business object.
        val pcPlanRow = inboxRows.lastOrNull { it.optString("kind") == "budget_plan" }
            ?.optJSONObject("item")
        val pcPlan = pcPlanRow?.optJSONObject("plan")
        val bizPlan = biz?.optJSONObject("budget_plan")
        // A plan taken from the inbox is built with the pending flag set. Without either plan the
        // defaults are used.
        val plan = pcPlan?.let { BudgetPlan.fromJson(it, true) }
            ?: bizPlan?.let { BudgetPlan.fromJson(it) } ?: BudgetPlan()
        val extras = (pcPlanRow?.optJSONObject("extras")
            ?: biz?.optJSONObject("extras"))?.let { ExtrasData.fromJson(it) } ?: ExtrasData()
        lastExtras = extras
        // This is true only when the newest queued plan row carried extras. Later plan saves
        // resend extras only in that case, or after saveExtras.
        sendExtras = pcPlanRow?.has("extras") == true

        // Sales and expenses are returned newest first.
        val mergedSales = (sales + web + pendingSales.values).sortedByDescending { it.time }
        val mergedExp = (exp + pendingExp.values).sortedByDescending { it.time }
        return Snapshot(shop, mergedSales, mergedExp, products, System.currentTimeMillis(),
            budgetById.values.sortedByDescending { it.time }, plan,
            o.optJSONObject("license")?.let {
                Lic(it.optString("status"), it.optLong("until"),
                    it.optInt("days_left"), it.optLong("since"))
            } ?: Lic(),
            extras)
    }

    // Extras are sent with the next budget_plan inbox item. Keep the latest
    // and flag that the pending item should carry them.
    @Volatile var lastExtras = ExtrasData()
    @Volatile private var sendExtras = false

    /** Stores the extras and sends them with the budget plan. */
    fun saveExtras(token: String, plan: BudgetPlan, e: ExtrasData) {
        // The flag must be set before saveBudgetPlan runs, because that call reads it to decide
        // whether to attach extras.
        lastExtras = e; sendExtras = true
        saveBudgetPlan(token, plan)
    }

    /** Queues the sale in the server inbox. */
    fun addSale(token: String, s: Sale) {
        json("inbox_add", token, JSONObject().put("kind", "sales").put("item", s.toJson()).toString())
    }

    /** Mark a sale edited; it replaces the sale with the same id. */
    fun editSale(token: String, s: Sale) {
        json("inbox_add", token, JSONObject().put("kind", "sales")
            .put("item", s.toJson().put("ed", 1)).toString())
    }

    /** Queues a budget entry in the server inbox; pull shows it as pending. */
    fun addBudget(token: String, b: BudgetEntry) {
        json("inbox_add", token, JSONObject().put("kind", "budget").put("item", b.toJson()).toString())
    }

    /** Queues a delete for the budget entry with the given id. */
    fun deleteBudget(token: String, entryId: String) {
        // Id is at most 60 chars: prefix plus the last 56 of the entry id.
        val item = JSONObject().put("id", "del-" + entryId.takeLast(56))
            .put("ref", entryId).put("t", System.currentTimeMillis())
        json("inbox_add", token, JSONObject().put("kind", "budget_del").put("item", item).toString())
    }

    /** Queues the budget plan in the server inbox. */
    fun saveBudgetPlan(token: String, p: BudgetPlan) {
        // Every plan save uses the same id, and pull takes the last budget_plan row, so the newest
        // save wins.
        val item = JSONObject().put("id", "budget-plan").put("plan", p.toJson())
            .put("t", System.currentTimeMillis())
        // Carry extras (if any were saved) in the same inbox item.
        if (sendExtras) item.put("extras", lastExtras.toJson())
        json("inbox_add", token, JSONObject().put("kind", "budget_plan").put("item", item).toString())
    }

    /** Queues the expense in the server inbox. */
    fun addExpense(token: String, e: Expense) {
        json("inbox_add", token, JSONObject().put("kind", "expenses").put("item", e.toJson()).toString())
    }

    /** Mark an expense edited; it replaces the expense with the same id. */
    fun editExpense(token: String, e: Expense) {
        json("inbox_add", token, JSONObject().put("kind", "expenses")
            .put("item", e.toJson().put("ed", 1)).toString())
    }

    /** Delete requests ride the inbox like edits, with the del flag set. */
    fun deleteExpense(token: String, e: Expense) {
        json("inbox_add", token, JSONObject().put("kind", "expenses")
            .put("item", e.toJson().put("del", 1)).toString())
    }

    fun deleteSale(token: String, s: Sale) {
        json("inbox_add", token, JSONObject().put("kind", "sales")
            .put("item", s.toJson().put("del", 1)).toString())
    }

    /** Fetches the site key from the server. */
    fun siteKey(token: String): String {
        // Passing "{}" as the body makes this a POST. getString throws if the reply has no
        // site_key.
        val key = json("site_key", token, "{}").getString("site_key")
        // Strict format check on the returned key.
        if (!key.matches(Regex("[A-Za-z0-9_-]{43}"))) error("Check failed.")
        return key
    }

    /** Downloads the server-built Excel export as raw bytes. */
    fun excel(token: String): ByteArray {
        val r = http.send(req("export", token), HttpResponse.BodyHandlers.ofByteArray())
        if (r.statusCode() == 401) throw AuthException()
        // A 402 here carries no contact, since the body is bytes and is not parsed.
        if (r.statusCode() == 402) throw LockedException("")
        if (r.statusCode() != 200) error("http_${r.statusCode()}")
        return r.body()
    }

    /** Lists the monthly report files. */
    fun months(token: String): List<MonthFile> {
        val o = json("months", token)
        return objects(o.optJSONArray("files") ?: JSONArray()).map {
            MonthFile(it.optString("month"), it.optString("name"),
                it.optLong("size"), it.optLong("time"))
        }
    }

    /** Downloads one monthly report's raw bytes. */
    fun monthFile(token: String, name: String): ByteArray {
        val enc = URLEncoder.encode(name, "UTF-8")
        // The name is encoded because req puts the action string into the query unescaped; that is
        // also what lets "&name=" ride along here.
        val r = http.send(req("mfile&name=$enc", token), HttpResponse.BodyHandlers.ofByteArray())
        if (r.statusCode() == 401) throw AuthException()
        if (r.statusCode() != 200) error("http_${r.statusCode()}")
        return r.body()
    }

    /**
     * Array elements that are not objects are dropped.
     */
    private fun objects(a: JSONArray): List<JSONObject> =
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
