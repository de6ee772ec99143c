package com.dorrotra.seller.desktop

import java.io.File

/**
 * Downloads each valid month file into [backupDir] and returns how many were
 * written successfully.
 */
fun saveMonthFiles(files: List<MonthFile>, model: AppModel): Int {
    var count = 0
    for (f in files) {
        // Only the platform's own FDS-*.xlsx names pass; ".." is rejected.
        if (!f.name.matches(Regex("^FDS-[\\w.-]+\\.xlsx$")) || f.name.contains("..")) continue
        // File(...).name strips any path part so the write stays inside backupDir.
        val ok = runCatching {
            // A failed download or write skips only this file; the rest are still tried.
            File(backupDir, File(f.name).name).writeBytes(Api.monthFile(model.saved.token, f.name))
        }.isSuccess
        if (ok) count++
    }
    return count
}
