package com.dorrotra.seller.desktop

/** Lists the month files for the linked shop, or null if the request fails. */
fun loadMonthFiles(model: AppModel): List<MonthFile>? =
    runCatching { Api.months(model.saved.token) }.getOrNull()
