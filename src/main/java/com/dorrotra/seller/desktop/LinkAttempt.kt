package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Claims the entered link code and links the model; failures end up as a message in [err]. */
internal suspend fun linkAttempt(
    model: AppModel,
    lockedMsg: String,
    net: String,
    wrong: String,
    code: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Only the claim call runs on the IO dispatcher; linking the model stays on the caller's
        // context.
        val (token, shop) = withContext(Dispatchers.IO) { Api.claim(code.value) }
        model.link(token, shop)
    } catch (e: LockedException) {
        err.value = lockedMsg
    } catch (e: IOException) {
        err.value = net
    } catch (e: Exception) {
        err.value = wrong
    } finally {
        // Runs on success and on every failure, so the busy flag is always cleared.
        busy.value = false
    }
}
