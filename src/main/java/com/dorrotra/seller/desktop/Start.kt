package com.dorrotra.seller.desktop

import androidx.compose.ui.window.application

fun main() = application(content = `ComposableSingletons$MainKt`.`lambda$-1842578180`)
