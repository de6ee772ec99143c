/*
 * Fetches the spreadsheet on the IO dispatcher, writes it to a dated .xlsx in the downloads
 * folder, tries opening it, and sets msgState to saved plus the name, or fail if anything throws.
 */
package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState
import java.awt.Desktop
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveExcel(
    saved: String,
    fail: String,
    model: AppModel,
    msgState: MutableState<String?>,
) {
    val s = try {
        val bytes = withContext(Dispatchers.IO) { Api.excel(model.saved.token) }
        // Exports on the same day reuse this name and overwrite.
        val f = File(Prefs.downloads, "FDS-Hisaab-${LocalDate.now(Hisaab.zone)}.xlsx")
        withContext(Dispatchers.IO) { f.writeBytes(bytes) }
        runCatching { Desktop.getDesktop().open(f) } // best-effort — file is already there
        saved + f.name
    } catch (e: Exception) { fail }
    msgState.value = s
}
