/*
 * Starts the Compose desktop application with MainComposables.mainWindow as its window content.
 */
package com.dorrotra.seller.desktop

import androidx.compose.ui.window.application

fun main() = application(content = MainComposables.mainWindow)
