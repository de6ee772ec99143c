package com.dorrotra.seller.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App state + actions. Every change to the saved settings is persisted
 * through [Prefs] right away.
 */
class AppModel {
    var saved by mutableStateOf(Prefs.load())
    var data by mutableStateOf<Snapshot?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf("") // "" | "network"

    /** Set when the shop is locked; carries the contact from [LockedException]. */
    var locked by mutableStateOf<String?>(null)

    var page by mutableStateOf(Page.Dashboard)

    init {
        // Keeps Hisaab.notIncome in step with the persisted set from startup; setWebIncome updates
        // both together.
        Hisaab.notIncome = saved.notIncome
    }

    val linked: Boolean get() = saved.token.isNotBlank()

    fun setUrdu(urdu: Boolean) {
        saved = saved.copy(urdu = urdu, langChosen = true)
        Prefs.save(saved)
    }

    /**
     * Counts (or stops counting) the given status as income, persists it, and
     * bumps `loadedAt` so every screen recomputes right away.
     */
    fun setWebIncome(status: String, counts: Boolean) {
        // notIncome lists statuses excluded from income, so counting a status removes it and not
        // counting adds it.
        val next = if (counts) saved.notIncome - status else saved.notIncome + status
        saved = saved.copy(notIncome = next)
        Prefs.save(saved)
        Hisaab.notIncome = next
        // Only the value changes, so state readers recompute; with no snapshot nothing happens.
        data = data?.let { it.copy(loadedAt = it.loadedAt + 1) }
    }

    /** Queues the expense and shows it at once; a failure is thrown to the caller. */
    suspend fun addExpense(e: Expense) {
        val err = mutableStateOf("")
        saveExpenseLocal(this, "fail", e, err)
        if (err.value.isNotEmpty()) error(err.value)
    }

    fun link(token: String, shop: String) {
        saved = saved.copy(token = token, shop = shop)
        Prefs.save(saved)
    }

    fun unlink() {
        saved = saved.copy(token = "", shop = "")
        Prefs.save(saved)
        data = null
        locked = null
    }

    /**
     * Pulls the latest snapshot on the IO dispatcher. A locked shop records its
     * contact, a rejected token unlinks, a cancellation goes on to the caller,
     * and any other failure sets [error] to "network".
     */
    suspend fun refresh() {
        if (!linked) return
        loading = true
        // Cleared first so a stale "network" error does not outlive a later success.
        error = ""
        try {
            val s = withContext(Dispatchers.IO) { Api.pull(saved.token) }
            data = s
            locked = null
            // Adopts the server's shop name only when it is non-blank and differs, so an unchanged
            // name is never re-saved.
            if (s.shop.isNotBlank() && s.shop != saved.shop) {
                saved = saved.copy(shop = s.shop)
                Prefs.save(saved)
            }
        } catch (e: LockedException) {
            // The previous snapshot is kept; only the lock contact is recorded.
            locked = e.contact
        } catch (e: AuthException) {
            unlink()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Must stay after the specific catches, or locked, rejected-token and cancelled cases
            // would show as "network".
            error = "network"
        } finally {
            // Runs on every path, so loading never stays true.
            loading = false
        }
    }
}
