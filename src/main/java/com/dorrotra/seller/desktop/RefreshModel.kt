/*
 * A suspending function that only calls the model's refresh and returns its result.
 */
package com.dorrotra.seller.desktop

internal suspend fun refreshModel(model: AppModel) = model.refresh()
