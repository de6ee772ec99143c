/*
 * Saves the budget plan and extras off the caller's thread, then reports success or failure by
 * setting msg to one of two given texts.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveExtrasAndReport(ok: String, fail: String, model: AppModel, data: Snapshot, next: ExtrasData, msg: MutableState<String>) {
    val text = try {
        // the plan is saved with pending switched off
        withContext(Dispatchers.IO) {
            Api.saveExtras(
                model.saved.token,
                data.budgetPlan.copy(pending = false),
                next
            )
        }
        ok
    } catch (e: Exception) {
        fail
    }
    // This write runs on the caller's dispatcher, after the IO block has ended.
    msg.value = text
}
