package com.dorrotra.seller.desktop

import androidx.compose.runtime.MutableState

// Pushes the card's numeric value into its target state.
internal suspend fun statCardTargetUpdate(target: MutableState<Float>, value: Long) {
    // Longs above 16,777,216 may round to a nearby Float.
    target.value = value.toFloat()
}
