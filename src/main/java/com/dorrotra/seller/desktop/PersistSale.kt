package com.dorrotra.seller.desktop

/** Persist a sale. */
expect suspend fun persistSale(model: AppModel, s: Sale)
