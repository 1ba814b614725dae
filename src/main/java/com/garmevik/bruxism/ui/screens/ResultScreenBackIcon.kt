/*
 * Result screen back button: a composable that passes the caller's onBack straight to
 * CompactBackIcon as its click handler.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.Composable

import com.garmevik.bruxism.ui.components.CompactBackIcon

internal class ResultScreenBackIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        CompactBackIcon(onClick = onBack)
    }
}
