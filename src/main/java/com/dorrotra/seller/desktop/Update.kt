/*
 * Checks once, off the main thread, whether a newer desktop build is published and offers it in a
 * dialog. UpdatePopup sends a HEAD request to the download address and reads a version from the
 * Content-Disposition filename. It then compares that version with the built-in 1.7.0 through
 * newerVersion, and any failure leaves the version empty so no dialog shows.
 */
package com.dorrotra.seller.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URI

private val PC_DOWNLOAD = System.getenv("FDS_PC_DOWNLOAD") ?: "https://updates.vendor.example/seller/pc"

fun newerVersion(latest: String, current: String): Boolean {
    // Compares part by part as numbers, with non-numeric or missing parts counting as 0. So 1.10
    // beats 1.9, and 1.7 equals 1.7.0.
    val a = latest.split(".").map { it.toIntOrNull() ?: 0 }
    val b = current.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    // Equal versions are not newer.
    return false
}

/** Checks the latest PC build silently; pops a dialog only if one is newer than this one. */
@Composable
fun UpdatePopup() {
    var latest by remember { mutableStateOf("") }
    var closed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once each time the popup enters composition.
    LaunchedEffect(Unit) {
        latest = withContext(Dispatchers.IO) {
            runCatching {
                val c = (URI(PC_DOWNLOAD).toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"; connectTimeout = 8000; readTimeout = 8000
                }
                val cd = c.getHeaderField("Content-Disposition") ?: ""
                c.disconnect()
                // Takes the three-part version just before an .exe or .msi extension, so
                // app-1.8.2.exe gives 1.8.2. No match gives an empty string.
                Regex("""(\d+\.\d+\.\d+)[^"/]*\.(exe|msi)""").find(cd)?.groupValues?.get(1) ?: ""
            }.getOrDefault("")
        }
    }

    // A blank value means the check is pending or failed. Once closed is set by any button or
    // dismissal, the dialog stays hidden.
    if (!closed && latest.isNotBlank() && newerVersion(latest, "1.7.0")) {
        AlertDialog(
            onDismissRequest = { closed = true },
            confirmButton = {
                TextButton(onClick = { closed = true; openUrl(PC_DOWNLOAD) }) {
                    Text(tr("Download & Install", "Download & Install"))
                }
            },
            dismissButton = { TextButton(onClick = { closed = true }) { Text(tr("Later", "Abhi nahi")) } },
            title = { Text(tr("Update available", "Update available")) },
            text = {
                Text(tr("Version $latest is ready (you have 1.7.0). Download it and install over this app – your data stays safe.",
                        "Version $latest tayyar hai (aap ke paas 1.7.0 hai). Download kar ke isi app ke upar install karein – aap ka data mehfooz rahega."))
            }
        )
    }
}
