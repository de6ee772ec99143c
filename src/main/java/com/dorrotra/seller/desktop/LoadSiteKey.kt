/*
 * Fetches the site key for the saved token on the IO dispatcher and stores it in key; any
 * exception sets msg to fail instead.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSiteKey(fail: String, model: AppModel, key: MutableState<String>, msg: MutableState<String>, busy: MutableState<Boolean>) {
    // On failure key keeps its old value, and finally clears busy whether the fetch succeeded or
    // not.
    try { key.value = withContext(Dispatchers.IO) { Api.siteKey(model.saved.token) } }
    catch (e: Exception) { msg.value = fail } finally { busy.value = false }
}
