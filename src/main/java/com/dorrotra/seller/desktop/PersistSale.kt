package com.dorrotra.seller.desktop

/** Persist a sale. */
suspend fun persistSale(model: AppModel, s: Sale) = addSale(model, s)
